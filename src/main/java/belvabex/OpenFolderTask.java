/*
 * Opens a single folder as the whole tree. The task registers itself as BelvaBex's tree task when
 * it is built. It scans the folder in the background under a new "Folders" root, then clears the
 * image and detail panes before showing that tree.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Open Folder: scans the folder and makes the tree hold just that folder.
 */
final class OpenFolderTask extends BackgroundTask {

    private OpenFolderAction owner;
    private File folder;

    OpenFolderTask(OpenFolderAction owner, JFrame[] frames, File folder) {
        super(frames);
        this.owner = owner;
        this.folder = folder;
        // The task is registered at construction, before start, so it is already recorded while it
        // runs.
        BelvaBex.treeTask = this;
    }

    @Override
    protected Object compute() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Folders");
        root.add(BelvaBex.scanFolder(folder, this));
        return root;
    }

    @Override
    protected void onDone(Object result) {
        MainPane.getInstance().clearPanels();
        MainPane.getInstance().clearDetails();
        BelvaBex.showTree((DefaultMutableTreeNode) result);
    }
}
