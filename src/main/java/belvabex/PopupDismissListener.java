/*
 * Hides a popup menu on mouse events. A press hides it and tells the handler's button that the
 * popup is gone. Moving out hides it without that notice.
 */
package belvabex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

final class PopupDismissListener implements MouseListener {

    private JPopupMenu menu;
    private ImageButtonHandler handler;

    PopupDismissListener(final ImageButtonHandler handler, final JPopupMenu menu) {
        super();
        this.handler = handler;
        this.menu = menu;
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        menu.setVisible(false);
        handler.button.popupHidden();
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
    }

    @Override
    public final void mouseEntered(final MouseEvent e) {
    }

    @Override
    public final void mouseExited(final MouseEvent e) {
        // Exit skips popupHidden, so the button is not told the menu closed.
        menu.setVisible(false);
    }
}
