/*
 * Runs a slide show in the background over every image node below a parent, starting at a given
 * entry. When the run ends, it leaves full-screen mode and disposes of the window. compute records
 * its own thread on the tree, which lets the key and mouse listeners interrupt it. onError goes
 * through the same cleanup, so the screen is restored whether the run finishes, is cancelled or
 * fails.
 */
package belvabex;

import java.awt.GraphicsDevice;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import swingtask.UserCancelException;

/**
 * Runs the full-screen slide show of the images below a node; leaves full screen when it ends.
 */
final class SlideShowTask extends BackgroundTask {

    private ImageTree tree;
    private List fileRefs;
    private DefaultMutableTreeNode parent;
    private ImageEntry start;
    private JFrame fullScreen;
    private GraphicsDevice device;

    SlideShowTask(ImageTree tree, JFrame[] frames, List fileRefs, DefaultMutableTreeNode parent, ImageEntry start,
            JFrame fullScreen, GraphicsDevice device) {
        super(frames);
        this.tree = tree;
        this.fileRefs = fileRefs;
        this.parent = parent;
        this.start = start;
        this.fullScreen = fullScreen;
        this.device = device;
    }

    @Override
    protected Object compute() throws IOException, UserCancelException {
        // This must be set before the slide show loop, or the listeners would interrupt nothing or
        // a stale thread.
        tree.slideShowThread = Thread.currentThread();
        ArrayList list = new ArrayList();
        ImageTree.collectImageNodes(list, parent);
        tree.runSlideShow(list, this, tree.slideShowPanel, start);
        return null;
    }

    @Override
    protected void onDone(Object result) {
        device.setFullScreenWindow(null);
        fullScreen.dispose();
    }

    @Override
    protected void onError(Throwable t) {
        // Cleanup runs before the error is reported, so a failed show does not leave the display
        // stuck in full screen.
        onDone(null);
        super.onError(t);
    }
}
