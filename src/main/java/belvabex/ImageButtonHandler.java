/*
 * Handles mouse input on one thumbnail button: it changes the selection among the button's
 * siblings and builds a popup for the selected image buttons.
 */
package belvabex;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Clicks on a thumbnail: select (Ctrl toggles, Shift selects a run), double click opens the node,
 * the popup trigger shows the image or multi-image menu.
 */
final class ImageButtonHandler extends MouseAdapter {

    final ImageButton button;

    ImageButtonHandler(ImageButton button) {
        this.button = button;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Both press and release check for the trigger because platforms differ on which of the
        // two events carries it.
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        if (e.getClickCount() == 2) {
            ImageTree.selectNode(button.node);
        } else if (e.isShiftDown()) {
            ThumbnailPanel.getInstance().selectRange(button);
        } else if (!e.isControlDown()) {
            selectOnly();
        }
    }

    private void selectOnly() {
        // Every sibling must be an ImageButton, or the cast fails.
        for (Component c : button.getParent().getComponents()) {
            ((ImageButton) c).setSelected(c == button);
        }
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        // Right-clicking an unselected thumbnail first makes it the only selection, so the menu
        // acts on it.
        if (!button.isSelected()) {
            selectOnly();
        }
        List images = new ArrayList();
        for (Object o : ThumbnailPanel.getInstance().getSelectedButtons()) {
            if (((ImageButton) o).getImageEntry() != null) {
                images.add(o);
            }
        }
        JPopupMenu menu;
        // Folder buttons are left out; when none remain, e.g. only a folder is selected, no menu
        // opens.
        if (images.size() == 1) {
            menu = ImagePopup.create(((ImageButton) images.get(0)).getImageEntry());
        } else if (images.size() > 1) {
            menu = MultiImagePopup.create(images);
        } else {
            return;
        }
        menu.addPopupMenuListener(new PopupVisibilityListener());
        // a press or exit on the thumbnail area (between the buttons) dismisses the menu
        JScrollPane area = ThumbnailPanel.getInstance().scrollPane;
        // The older dismiss listener is removed so only the current menu's listener stays on the
        // scroll pane.
        for (MouseListener l : area.getMouseListeners()) {
            if (l instanceof PopupDismissListener) {
                area.removeMouseListener(l);
            }
        }
        area.addMouseListener(new PopupDismissListener(this, menu));
        menu.show(button, e.getX(), e.getY());
    }
}
