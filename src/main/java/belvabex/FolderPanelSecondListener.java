package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the event to the panel's second-button handler; the event itself is ignored.
 */
final class FolderPanelSecondListener implements ActionListener {

    private ImageFolderBrowserPanel i;

    FolderPanelSecondListener(ImageFolderBrowserPanel instance) {
        this.i = instance;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        i.secondButtonActionPerformed();
    }
}
