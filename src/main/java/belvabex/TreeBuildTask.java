package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Builds the folder tree of the current folders, or the tag tree from the catalog, and shows it.
 * With reset the views of the old tree are cleared as well.
 */
final class TreeBuildTask extends BackgroundTask {

    private boolean tagTree;
    private Runnable whenDone;
    private boolean reset;

    TreeBuildTask(boolean tagTree, Runnable whenDone, boolean reset) {
        // The task is always tied to the main frame.
        super(new JFrame[]{BelvaBex.mainFrame});
        this.tagTree = tagTree;
        this.whenDone = whenDone;
        this.reset = reset;
    }

    @Override
    protected Object compute() throws Exception {
        if (tagTree) {
            setStatus("Reading catalog");
            // The tag tree comes only from the catalog; no folder is scanned.
            return BelvaBex.readTagTree(this);
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Folders");
        // One child per catalog folder, in the order getCatalogDirectories gives.
        for (File folder : BelvaBex.getCatalogDirectories()) {
            root.add(BelvaBex.scanFolder(folder, this));
        }
        return root;
    }

    @Override
    protected void onDone(Object result) {
        // Clearing here, after the build, keeps the old views up while the tree is read.
        if (reset) {
            MainPane.getInstance().clearPanels();
            MainPane.getInstance().clearDetails();
        }
        BelvaBex.showTree((DefaultMutableTreeNode) result);
        // whenDone runs only after the new tree is shown.
        if (whenDone != null) {
            whenDone.run();
        }
    }
}
