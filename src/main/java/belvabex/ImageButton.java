/*
 * A toggle button in the thumbnail grid. The image constructor keeps an ImageEntry and the folder
 * constructor only a label; both keep the tree node for double-click navigation. As a viewport
 * ChangeListener it asks ThumbnailPanel for a thumbnail once it is visible and still has no icon.
 */
package belvabex;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A thumbnail of an image, or a labelled button for a subfolder; asks for its thumbnail first
 * once it scrolls into view.
 */
public class ImageButton extends JToggleButton implements ChangeListener {

    /**
     * Shared by all buttons; popupHidden clears it.
     */
    static boolean popupVisible;

    private ImageEntry entry;
    final DefaultMutableTreeNode node;

    public ImageButton(ImageEntry entry, DefaultMutableTreeNode node) {
        this.entry = entry;
        this.node = node;
        setToolTipText(entry.fileName);
        addMouseListener(new ImageButtonHandler(this));
    }

    public ImageButton(String folderName, DefaultMutableTreeNode node) {
        super(folderName);
        this.node = node;
        setToolTipText(folderName);
        addMouseListener(new ImageButtonHandler(this));
    }

    /**
     * Null for a folder button.
     */
    public ImageEntry getImageEntry() {
        return entry;
    }

    void setThumbnail(BufferedImage thumb) {
        setIcon(thumb == null ? null : new ImageIcon(thumb));
    }

    void popupHidden() {
        popupVisible = false;
    }

    public void stateChanged(ChangeEvent e) {
        JViewport viewport = (JViewport) e.getSource();
        // Only an image button that has no icon, sits in a container and overlaps the visible
        // rectangle asks for a thumbnail, so scrolling past loaded thumbnails requests nothing.
        // The event source must be a JViewport.
        if (entry != null && getIcon() == null && getParent() != null
                && viewport.getViewRect().intersects(getBounds())) {
            ThumbnailPanel.getInstance().requestThumbnail(this);
        }
    }
}
