/*
 * Stops any running tree build in the background, then rebuilds the tree with the filter panel's
 * current options.
 */
package belvabex;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class TreeRebuildTask extends BackgroundTask 
{
    private TagOptionsDialogListener listener;
	
	TreeRebuildTask(TagOptionsDialogListener listener, JFrame... frames)
    {
    	super(frames);
    	this.listener = listener;
    }

    @Override
    protected final Object compute()
    {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void onDone(Object obj)
    {
        // A true result means a build was stopped.
        if ((Boolean)obj == true)
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Options changed. Tree build stopped.");
        // Runs whether or not a build was stopped.
        BelvaBex.rebuildTree(listener.filterPanel.getOptions());
    }
}
