/*
 * Sets the shared ImageButton.popupVisible flag while a popup menu is about to show, and clears it
 * when the menu hides or is cancelled.
 */
package belvabex;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupVisibilityListener implements PopupMenuListener {

    public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        ImageButton.popupVisible = true;
    }

    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        ImageButton.popupVisible = false;
    }

    public final void popupMenuCanceled(PopupMenuEvent e) {
        ImageButton.popupVisible = false;
    }
}
