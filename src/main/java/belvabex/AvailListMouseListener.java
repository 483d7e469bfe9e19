package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click in the available list moves the item to the selection.
 */
final class AvailListMouseListener extends MouseAdapter {

    private SelectionPanel panel;

    AvailListMouseListener(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a double click acts. The new event keeps the click's source and modifiers.
        if (e.getClickCount() == 2) {
            panel.rightButtonActionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "",
                    e.getModifiers()));
        }
    }
}
