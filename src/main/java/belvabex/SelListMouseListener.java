/*
 * Turns a double click in the selected list into the same call the move-left button makes.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click in the selected list moves the item back.
 */
final class SelListMouseListener extends MouseAdapter {

    private SelectionPanel panel;

    SelListMouseListener(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Exactly two clicks are needed, so a triple click, which reports a count of 3, is
        // ignored.
        if (e.getClickCount() == 2) {
            // A synthetic event keeps the source and modifiers of the mouse event.
            panel.leftButtonActionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "",
                    e.getModifiers()));
        }
    }
}
