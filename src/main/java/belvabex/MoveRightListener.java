/*
 * Passes the move-right button's event straight to its SelectionPanel.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MoveRightListener implements ActionListener {

    private SelectionPanel panel;

    MoveRightListener(SelectionPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.rightButtonActionPerformed(e);
    }
}
