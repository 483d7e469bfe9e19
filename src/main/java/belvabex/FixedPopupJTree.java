package belvabex;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * Base of the image tree.
 */
public class FixedPopupJTree extends JTree {

    /**
     * Takes the model as given; all behaviour comes from JTree.
     */
    public FixedPopupJTree(TreeModel model) {
        super(model);
    }
}
