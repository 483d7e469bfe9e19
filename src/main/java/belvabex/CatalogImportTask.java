package belvabex;

import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Import of the catalog importer dialog: stores the chosen tags and filter flag, then builds the
 * catalog.
 */
final class CatalogImportTask extends BackgroundTask {

    private DBPanel panel;

    CatalogImportTask(JFrame[] frames, DBPanel panel) {
        super(frames);
        this.panel = panel;
    }

    @Override
    protected Object compute() {
        // An empty unselected list stores null, which removeFromCatalogTags in ExifPane reads as
        // all of BelvaBex.allTags.
        ArrayList selected = panel.getUnselectedTags().isEmpty() ? null : panel.getSelectedTags();
        AppPrefs.getInstance().setExifTags(selected);
        AppPrefs.getInstance().setFilterEnabled(panel.filterCheckbox.isSelected());
        return null;
    }

    @Override
    protected void onDone(Object result) {
        DBAction.buildCatalog(panel.dropCheckbox.isSelected(), panel.filterCheckbox.isSelected(), false);
    }
}
