/*
 * Runs one Command, looked up in BelvaBex.commands by the popup action's key, once for the whole
 * selection rather than once per file.
 */
package belvabex;

import java.util.List;

import javax.swing.JFrame;

final class MultiCommandTask extends BackgroundTask {
    
    private MultiImagePopup.JSAction owner;
    
    MultiCommandTask(MultiImagePopup.JSAction owner, JFrame ... frames) {
        super(frames);
        this.owner=owner;
    }

    @Override
    protected final Object doInBackground() {

        // The array is sized from the list before the loop fills it, so the list must keep its
        // size meanwhile; SN order follows button order.
        SN files[] = new SN[owner.buttons.size()];

        int i=0;
        for (ImageButton button : (List<ImageButton>) owner.buttons) {
            ImageEntry entry = button.getImageEntry();
            files[i++] = new SN(entry.directory, entry.fileName);
        }

        ((Command)BelvaBex.commands.get(owner.key)).execute(files);
        
        return null;
    }
}
