package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the event to the panel's Remove button handler; the event itself is ignored.
 */
final class FolderPanelSecondListener implements ActionListener {

    private ImageFolderBrowserPanel panel;

    FolderPanelSecondListener(ImageFolderBrowserPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        panel.removeButtonActionPerformed();
    }
}
