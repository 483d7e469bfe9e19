/*
 * Calls BelvaBex.stopTreeBuild as a BackgroundTask, then on completion removes the stored tag list
 * from the catalog tags through ExifPane.removeFromCatalogTags.
 */
package belvabex;

import java.util.ArrayList;

import javax.swing.JFrame;

final class ExifRefreshTask extends BackgroundTask
{
    private ArrayList tags;
    private ExifAllListMouseHandler owner;

    ExifRefreshTask(ExifAllListMouseHandler owner, JFrame[] frame, ArrayList tags)
    {
    	super(frame);
    	this.owner = owner;
        this.tags = tags;
    }

    @Override
    protected final Object compute()
    {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void onDone(Object object)
    {
        ExifPane.removeFromCatalogTags(tags);
    }
}
