package belvabex;

import javax.swing.JFrame;

/**
 * Frees the thumbnails of the selected buttons off the event thread.
 */
final class ReleaseThumbnailsTask extends BackgroundTask {
    
    private MultiImagePopup$7 owner;

    ReleaseThumbnailsTask(MultiImagePopup$7 owner, JFrame ... frames) {
        super(frames);
        this.owner=owner;
    }

    @Override
    protected final Object doInBackground() {
        FileUtil.releaseThumbnails(owner.val$buttons);
        return null;
    }

}
