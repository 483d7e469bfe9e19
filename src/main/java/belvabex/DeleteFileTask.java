/*
 * The file system and catalog work runs in doInBackground; done and onError then update the tree,
 * the thumbnail or image view and the Exif pane, or report the failure in a dialog naming the
 * file. A failed delete throws before the catalog call, so the record stays when the file stays.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Deletes one image file. deleteRecord also removes its database record; done then removes the node
 * from the tree and view.
 */
final class DeleteFileTask extends BackgroundTask {
    private boolean deleteRecord;
    private ImagePopup.Delete owner;

    DeleteFileTask(ImagePopup.Delete owner,JFrame[] frames,boolean deleteRecord) {
        super(frames);
        this.owner=owner;
        this.deleteRecord=deleteRecord;
    }

    @Override
    protected final void onError(Throwable ex) {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,"An error occurred trying to delete "+owner.entry.fileName+".","Error Deleting File", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected final void done(Object result) {

        DefaultMutableTreeNode matchNode;
        
        // The entry may already be gone from the tree, in which case nothing in the view changes.
        if ((matchNode = ImageTree.findNodeByUserObject(owner.entry))!=null) {
            ImageTree.getTreeModel().removeNodeFromParent(matchNode);
            // In thumbnail view just the one button is removed; in any other view the image panel
            // is emptied and the main pane reset and refreshed.
            if (MainPane.getInstance().getViewState().equals("Thumb"))
                ThumbnailPanel.getInstance().removeThumbnail(owner.entry);
            else {
                ImagePanel.getInstance().showImage(null,false,false,null,true);
                MainPane.getInstance().resetImage();
                MainPane.refresh();
            }

            ExifPane.getInstance().setImageEntry(null);
            ExifPane.getInstance().setMetadata(Collections.emptyList(), null);
        }
    }

    @Override
    protected final Object doInBackground() throws IOException, ClassNotFoundException, SQLException {
        File file = new File(owner.entry.directory, owner.entry.fileName);
        // A file that no longer exists is not an error: deletion is skipped, but the catalog call
        // below still runs when deleteRecord is set.
        if (file.exists()) if (!file.delete()) throw new IOException("fail");

        if (deleteRecord) DBAction.updateCatalog(file, this);

        return null;
    }

}
