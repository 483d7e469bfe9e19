package belvabex;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A file name and directory
 */
public class SN {
   public String name;
   public String dir;
   DefaultMutableTreeNode treeNode;

   /**
    * Built from a tree node
    */
   public SN(DefaultMutableTreeNode treeNode) {
      // The user object is either an ImageEntry, which gives name and dir, or a String, which
      // gives only the name and leaves dir null.
      if(treeNode.getUserObject() instanceof ImageEntry) {
         ImageEntry entry = (ImageEntry)treeNode.getUserObject();
         name = entry.fileName;
         dir = entry.directory;
      } else {
         name = (String)treeNode.getUserObject();
      }
      this.treeNode = treeNode;
   }

   /**
    * Built from a directory and file name
    */
   public SN(String dir, String file) {
      // treeNode stays null for entries built this way.
      this.dir = dir;
      name = file;
   }
}
