/*
 * Passes the move-left button's event straight to its SelectionPanel.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MoveLeftListener implements ActionListener {

    private SelectionPanel panel;

    MoveLeftListener(SelectionPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.leftButtonActionPerformed(e);
    }
}
