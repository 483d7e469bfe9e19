/*
 * Steers a running slide show from the keyboard by setting the tree's direction flag and
 * interrupting the slide show thread so it acts at once instead of waiting.
 */
package belvabex;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys of the slide show: Escape ends it, Right or Space steps forward, Left back.
 */
final class SlideShowKeyListener extends KeyAdapter {

    private ImageTree tree;
    private BackgroundTask task;

    SlideShowKeyListener(ImageTree tree, boolean allowFollowMouse, BackgroundTask task) {
        this.tree = tree;
        this.task = task;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_ESCAPE) {
            // Escape cancels the task and then also interrupts the thread below, so cancellation
            // is noticed without waiting.
            task.cancelTask();
        } else if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_SPACE) {
            tree.forward = true;
        } else if (key == KeyEvent.VK_LEFT) {
            tree.forward = false;
        } else {
            // Other keys return before the interrupt, so they do not disturb the slide show's
            // timing.
            return;
        }
        if (tree.slideShowThread != null) {
            tree.slideShowThread.interrupt();
        }
    }
}
