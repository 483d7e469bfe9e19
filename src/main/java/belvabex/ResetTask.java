package belvabex;

import javax.swing.JFrame;

/**
 * Reset Tree: stops a tree build, then empties the tree.
 */
final class ResetTask extends BackgroundTask {

    private ResetTreeAction owner;

    ResetTask(ResetTreeAction owner, JFrame... frames) {
        super(frames);
        this.owner = owner;
    }

    @Override
    protected Object compute() {
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected void onDone(Object result) {
        // The tree is emptied only here, after compute has stopped the build.
        ImageTree.resetTree(owner.key);
    }
}
