package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the event to the panel's Add... button handler; the event itself is ignored.
 */
final class FolderPanelFirstListener implements ActionListener {

    private ImageFolderBrowserPanel panel;

    FolderPanelFirstListener(ImageFolderBrowserPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        panel.addButtonActionPerformed();
    }
}
