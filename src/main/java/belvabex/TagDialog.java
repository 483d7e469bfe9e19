package belvabex;

import javax.swing.JFrame;

/**
 * Tree Tags: stops a tree build, then sets the chosen tags and builds the tag tree.
 */
final class TagDialog extends BackgroundTask {

    private PickerPanel picker;

    TagDialog(JFrame[] frames, PickerPanel picker) {
        super(frames);
        this.picker = picker;
    }

    @Override
    protected Object compute() {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected void onDone(Object result) {
        // Runs after compute, so the old build has stopped before the new tags start the tag tree.
        BelvaBex.setTags(picker.getSelectionString(), true);
    }
}
