/*
 * Repeats the single-file steps over every button the multi-selection popup holds: each file is
 * deleted and, when deleteRecords is set, passed to the catalog; done then removes each entry's
 * tree node and thumbnail and clears the Exif pane.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

final class DeleteFilesTask extends BackgroundTask {
    private boolean deleteRecords;
    private MultiImagePopup.Delete owner;

    DeleteFilesTask(MultiImagePopup.Delete owner,JFrame[] frames,boolean deleteRecords) {
        super(frames);
        this.owner=owner;
        this.deleteRecords=deleteRecords;
    }

    @Override
    protected final void onError(Throwable ex) {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,"An error occurred trying to delete one or more files.","Error Deleting Files", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected final void done(Object result) {
        DefaultMutableTreeNode matchNode;

        // Unlike the single-file case, a view other than thumbnails is left as it is; just the
        // tree node and the Exif pane change for each entry still found.
        for (ImageButton button : (List<ImageButton>) owner.buttons) {
            ImageEntry entry = button.getImageEntry();
            if ((matchNode = ImageTree.findNodeByUserObject(entry))!=null) {
                ImageTree.getTreeModel().removeNodeFromParent(matchNode);
                if (MainPane.getInstance().getViewState().equals("Thumb")) {
                    ThumbnailPanel.getInstance().removeThumbnail(entry);
                }
                ExifPane.getInstance().setImageEntry(null);
                ExifPane.getInstance().setMetadata(Collections.emptyList(), null);
            }
        }
    }

    @Override
    protected final Object doInBackground() throws IOException, ClassNotFoundException, SQLException {
        for (ImageButton button : (List<ImageButton>) owner.buttons) {
            ImageEntry entry = button.getImageEntry();
            File file = new File(entry.directory, entry.fileName);
            // The first file that cannot be deleted ends the loop with an IOException: files
            // earlier in the list stay deleted and cataloged, later ones are not touched. Missing
            // files are skipped without error.
            if (file.exists()) if (!file.delete()) throw new IOException("fail");

            if (deleteRecords) DBAction.updateCatalog(file, this);

        }
        return null;
    }

}
