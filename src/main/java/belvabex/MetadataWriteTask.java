/*
 * Loads the popup entry's image with ImageTree.loadImage and hands it, with the entry, to
 * FileUtil.copyImageToClipboard; nothing is returned.
 */
package belvabex;

import java.io.IOException;

import javax.swing.JFrame;

final class MetadataWriteTask extends BackgroundTask {
    
    private ImagePopup.Copy owner;
    
    MetadataWriteTask(ImagePopup.Copy owner,JFrame ... frames) {
        super(frames);
        this.owner=owner;
    }
    
    @Override
    protected final Object doInBackground() throws IOException {
        FileUtil.copyImageToClipboard(owner.entry, ImageTree.loadImage(owner.entry,null,"c"));
        return null;
    }
    
}
