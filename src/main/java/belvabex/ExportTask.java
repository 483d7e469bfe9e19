/*
 * Exports the tree node that holds the popup's image entry to the chosen file through
 * ImageTree.exportNode; nothing is exported when the entry is no longer in the tree.
 */
package belvabex;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import swingtask.UserCancelException;

final class ExportTask extends BackgroundTask {
    
    private ImagePopup.ImageExport owner;
    private File file;
    
    ExportTask(ImagePopup.ImageExport owner,JFrame[] frames,File file) {
        super(false,frames);
        this.owner=owner;
        this.file=file;
    }
    
    @Override
    protected final Object doInBackground() {
        DefaultMutableTreeNode node = ImageTree.findNodeByUserObject(owner.entry);
        if (null!=node) ImageTree.exportNode(node,file,this,true,true,true);
        return null;
    }
    
    /**
     * No view is updated once the export finishes.
     */
    @Override
    protected final void done(Object result) {
    }

    @Override
    protected final void onError(Throwable ex) {
        // A UserCancelException means the user cancelled and is dropped silently; any other
        // failure is printed and reported in a dialog.
        if (!(ex instanceof UserCancelException)) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Internal Error. The export did not complete.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
}
