/*
 * Steers the slide show with mouse buttons. It sets the tree's direction flag and interrupts the
 * slide show thread so the step happens at once; other buttons are ignored.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Clicks of the slide show: left steps forward, right steps back.
 */
final class SlideShowMouseListener extends MouseAdapter {

    private ImageTree tree;

    SlideShowMouseListener(ImageTree tree, boolean allowFollowMouse, BackgroundTask task) {
        this.tree = tree;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            tree.forward = true;
        } else if (SwingUtilities.isRightMouseButton(e)) {
            tree.forward = false;
        } else {
            // The middle button and any others return here without interrupting the thread.
            return;
        }
        if (tree.slideShowThread != null) {
            tree.slideShowThread.interrupt();
        }
    }
}
