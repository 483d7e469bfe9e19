/*
 * Turns mouse presses and releases on the image tree into a context menu or a view switch; both
 * events are handled because which one reports isPopupTrigger varies by platform. A popup trigger
 * opens RootPopup for the root or any folder and ImagePopup for other leaves; other clicks act
 * just on the node already recorded in tree.lastSelected.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

final class TreeMouseHandler extends MouseAdapter {
            
    private ImageTree tree;
    
    TreeMouseHandler(ImageTree tree) {
       super(); 
       this.tree=tree;
    }
    
    @Override
    public final void mousePressed(MouseEvent e) {
        handleMouse(e);
    }
    @Override
    public final void mouseReleased(MouseEvent e) {
        handleMouse(e);
    }
    private void handleMouse(MouseEvent e) {
        if (e.isPopupTrigger()) { //displays popup   

           // -1 means the tree has no rows, so there is nothing to show a menu for.
           if ( tree.getClosestRowForLocation( e.getX(), e.getY() ) == -1 ) return; 
                   
           TreePath path = tree.getClosestPathForLocation( e.getX(), e.getY() );
           
           DefaultMutableTreeNode popupNode = null;
           if (path!=null) {
              popupNode   =(DefaultMutableTreeNode) path.getLastPathComponent();

              // A root without children is also a leaf, yet this test gives it RootPopup and the
              // next test skips it.
              if (popupNode.isRoot() || popupNode.isLeaf() == false) {  //don't show root popup on leafnodes
                 new RootPopup(tree,popupNode).show((JComponent)e.getSource(),e.getX(),e.getY());
              }

              if (popupNode.isLeaf() && !popupNode.isRoot()) {
                 ImagePopup.create((ImageEntry)popupNode.getUserObject()).show((JComponent)e.getSource(),e.getX(),e.getY());
              }
           }
        } else { //double click is detected if the node was double clicked AND was ALREADY selected
            
            String viewState = null;
                
            // Without a view state no view is switched.
            if ((viewState = MainPane.getInstance().getViewState())==null) return;
         
            DefaultMutableTreeNode node;
            
            TreePath selPath = tree.getClosestPathForLocation( e.getX(), e.getY() );
            // A leaf opens the single image unless the image view is showing; any other node shows
            // its folder's thumbnails unless the thumbnail view is showing. Press and release both
            // arrive here, so one click can pass this test twice.
            if (selPath!=null && tree.lastSelected == (node = (DefaultMutableTreeNode) selPath.getLastPathComponent())) {
                if (!node.isRoot() && node.isLeaf()) { //to view single image
                    if (!viewState.equals("Image")) tree.valueChanged(null);
                } else if (!viewState.equals("Thumb")) {
                    tree.showFolderThumbnails(node);
                }
            }            
        } //end double click
    }
    
}
