package belvabex;

import javax.swing.JFrame;

/**
 * Runs the command stored under the popup's key on the single chosen file.
 */
final class CommandTask extends BackgroundTask {
    private ImagePopup$15 owner;

    CommandTask(ImagePopup$15 imagePopup,JFrame ... frames) {
        super(frames);
        this.owner=imagePopup;
    }
    
    @Override
    protected final Object doInBackground() {
        ((Command)BelvaBex.commands.get(owner.val$key)).execute(new SN(owner.val$data.directory, owner.val$data.fileName));               
        return null;
    }

}
