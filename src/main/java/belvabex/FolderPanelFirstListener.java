package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the event to the panel's first-button handler; the event itself is ignored.
 */
final class FolderPanelFirstListener implements ActionListener {

    private ImageFolderBrowserPanel i;

    FolderPanelFirstListener(ImageFolderBrowserPanel instance) {
        this.i = instance;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        i.firstButtonActionPerformed();
    }
}
