/*
 * Runs the folder scan in compute, and in onDone appends the node it returns under a "Folders"
 * root. If another root is shown, it first replaces the tree with an empty "Folders" root.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Import Folder: scans the folder and adds its node beside the folders shown.
 */
final class FolderTask extends BackgroundTask {

    private ImportFolderAction owner;
    private File folder;

    FolderTask(ImportFolderAction owner, JFrame[] frames, File folder) {
        super(frames);
        this.owner = owner;
        this.folder = folder;
        // Registers itself as BelvaBex.treeTask as soon as it is built, before it is started.
        BelvaBex.treeTask = this;
    }

    @Override
    protected Object compute() throws Exception {
        return BelvaBex.scanFolder(folder, this);
    }

    @Override
    protected void onDone(Object result) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        // After showTree the root is fetched again, so the insert goes under the new "Folders"
        // node.
        if (!"Folders".equals(root.getUserObject())) {
            BelvaBex.showTree(new DefaultMutableTreeNode("Folders"));
            root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        }
        ImageTree.getTreeModel().insertNodeInto((DefaultMutableTreeNode) result, root, root.getChildCount());
        // Row 0 is the root, so expanding it shows the added folder.
        owner.tree.expandRow(0);
    }
}
