/*
 * Replaces the keywords of one image file with a comma-separated list, then reads the file's
 * metadata back, so the Exif pane shows what the file now holds rather than the input string.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class KeywordUpdateTask extends BackgroundTask {
    private ImagePopup.KeywordsAction owner;
    private String keywords;

    KeywordUpdateTask(ImagePopup.KeywordsAction owner,JFrame[] frames,String keywords) {
        super(frames);
        this.owner=owner;
        this.keywords = keywords;
    }

    @Override
    protected final Object doInBackground() throws IOException, ClassNotFoundException, SQLException {
        File file = new File(owner.entry.directory+File.separatorChar+owner.entry.fileName);
        FileUtil.writeKeywords(FileUtil.split(keywords,','), file, 0, this);
        return FileUtil.readMetadata(file);
    }

    @Override
    protected final void done(Object result) {
        // The result is the list FileUtil.readMetadata returned in doInBackground; the pane's
        // entry is cleared before the new metadata is set for this entry.
        List exifData = (List) result;
        ExifPane.getInstance().setImageEntry(null);
        ExifPane.getInstance().setMetadata(exifData, owner.entry);
    }
    
    @Override
    protected final void onError(Throwable ex) {
        // Failures are logged under the ImagePopup logger name, not this class's.
        Logger.getLogger(ImagePopup.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,"Unable to update keywords.","Error.", JOptionPane.ERROR_MESSAGE);
    }
    
}
