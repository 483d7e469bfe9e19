/*
 * Executes the Command found in BelvaBex.commands under the popup action's key, passing one SN
 * built from the selected entry's directory and file name.
 */
package belvabex;

import javax.swing.JFrame;

final class CommandTask extends BackgroundTask {
    private ImagePopup.JSAction owner;

    CommandTask(ImagePopup.JSAction imagePopup,JFrame ... frames) {
        super(frames);
        this.owner=imagePopup;
    }
    
    @Override
    protected final Object doInBackground() {
        ((Command)BelvaBex.commands.get(owner.key)).execute(new SN(owner.entry.directory, owner.entry.fileName));               
        return null;
    }

}
