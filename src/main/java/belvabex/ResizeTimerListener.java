package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResizeTimerListener implements ActionListener {

    private ImagePanel panel;

    ResizeTimerListener(ImagePanel panel) {
        this.panel = panel;
    }

    /**
     * The timer fires repeatedly while resizing goes on. Recalculation waits until lastResize is
     * over 500 ms old, then stops the timer.
     */
    public final void actionPerformed(ActionEvent evt) {
        // recalculate once no resize has happened for half a second
        boolean calc = (System.currentTimeMillis() - panel.lastResize > 500);
        if (calc) {
            panel.calculate(); // so the image is the right size
            panel.repaint();
            panel.timer.stop();
        }
    }
}
