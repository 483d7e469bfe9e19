/*
 * Passes the buttons held by the refresh-thumbnails popup action to FileUtil.releaseThumbnails
 * from doInBackground; nothing is returned.
 */
package belvabex;

import javax.swing.JFrame;

final class ReleaseThumbnailsTask extends BackgroundTask {
    
    private MultiImagePopup.RefreshThumbnails owner;

    ReleaseThumbnailsTask(MultiImagePopup.RefreshThumbnails owner, JFrame ... frames) {
        super(frames);
        this.owner=owner;
    }

    @Override
    protected final Object doInBackground() {
        FileUtil.releaseThumbnails(owner.buttons);
        return null;
    }

}
