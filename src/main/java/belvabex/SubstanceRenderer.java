/*
 * A tree cell renderer built on Substance's default renderer that sets a per-node icon and
 * tooltip. Roots get the root icon. Other branch nodes get the folder icon and a tooltip with
 * their child count. Other leaves get the image icon, with a name-and-directory tooltip only for
 * ImageEntry nodes.
 */
package belvabex;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

class SubstanceRenderer extends SubstanceDefaultTreeCellRenderer {

   Icon tutorialIcon;
   private ImageIcon rootIcon = FileUtil.loadIcon(this, "root.png", "");
   private ImageIcon imageIcon = FileUtil.loadIcon(this, "mg.png", "");
   private ImageIcon folderIcon = FileUtil.loadIcon(this, "image.png", "");

   public SubstanceRenderer() {
   }

   public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {

      // The superclass sets the text and colours first; the icon and tooltip set below override
      // its defaults.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
         hasFocus);
      // Every node must be a DefaultMutableTreeNode, or this cast throws ClassCastException.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      if(!leaf) {
         if(node.isRoot()) {
            setIcon(rootIcon);
         } else {
            setIcon(folderIcon);
         }
         // The count comes from ImageTree's shared model, not from the tree argument, and the
         // node's toString supplies the first line.
         setToolTipText("<html>" + value + "<br>Found: " + ImageTree.getInstance().getTreeModel().getChildCount(value));
      } else { // leaf
         // A root with no children is a leaf but still gets the root icon.
         if(node.isRoot()) {
            setIcon(rootIcon);
         } else {
            setIcon(imageIcon);
         }
         // Only ImageEntry leaves get a tooltip.
         if(node.getUserObject() instanceof ImageEntry) {
            ImageEntry entry = (ImageEntry)node.getUserObject();
            setToolTipText("<html>" + entry.fileName + "<br>" + entry.directory);
         } else {
            // The renderer component is reused for every cell, so clearing stops the previous
            // node's tooltip from carrying over.
            setToolTipText(null);
         }
      }
      return this;
   }
}
