/*
 * Builds the context menu for a tree node, with every action bound to the given tree and node. It
 * holds folder actions, slideshow and playlist, optional keyword editing, and two chart views.
 * Inner actions read the popup's tree and node fields, so they act on the node that was clicked.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Context menu of the tree's root and folder nodes.
 */
public class RootPopup extends JPopupMenu {

    final ImageTree tree;
    final DefaultMutableTreeNode node;

    public RootPopup(ImageTree tree, DefaultMutableTreeNode node) {
        this.tree = tree;
        this.node = node;
        add(new OpenFolderAction(this, "Open Folder...", tree));
        add(new ImportFolderAction(this, "Import Folder...", tree));
        add(new ResetTreeAction(this, "Reset Tree", tree, "Empty"));
        addSeparator();
        add(new Slideshow());
        add(new PlaylistAction(this, "Playlist...", tree));
        // The keyword items are added only while keyword editing is enabled in preferences.
        if (AppPrefs.getInstance().isKeywordEditingEnabled()) {
            addSeparator();
            // The labels pair add with 1, remove with 2 and replace with 0, and that number is
            // passed on as the mode.
            add(new KeywordsAction("Add Keywords...", 1));
            add(new KeywordsAction("Remove Keywords...", 2));
            add(new KeywordsAction("Replace Keywords...", 0));
        }
        addSeparator();
        add(new BarChart());
        add(new PieChart());
    }

    class Slideshow extends AbstractAction {

        Slideshow() {
            super("Slideshow");
        }

        public void actionPerformed(ActionEvent e) {
            // A slideshow from here passes no start image and no extra arguments, only the clicked
            // node.
            tree.startSlideShow(node, null, null, false);
        }
    }

    class KeywordsAction extends AbstractAction {
        final int mode;

        KeywordsAction(String text, int mode) {
            super(text);
            this.mode = mode;
        }

        public void actionPerformed(ActionEvent e) {
            // A new empty list is passed on each call, so no file list carries over between runs.
            ImageTree.editKeywords(node, mode, new ArrayList());
        }
    }

    class BarChart extends AbstractAction {

        BarChart() {
            super("Bar Chart");
        }

        public void actionPerformed(ActionEvent e) {
            ImageTree.showBarChart(node);
        }
    }

    class PieChart extends AbstractAction {

        PieChart() {
            super("Pie Chart");
        }

        public void actionPerformed(ActionEvent e) {
            ImageTree.showPieChart(node);
        }
    }
}
