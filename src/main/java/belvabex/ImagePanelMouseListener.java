package belvabex;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Mouse handling for the image panel: 1:1 zoom, popup menu and opening the image.
 */
final class ImagePanelMouseListener extends MouseAdapter {
   private ImagePanel panel;
   
   // when false the popup trigger is also checked on release
   private boolean handledOnPress;

   /**
    * handledOnPress false makes mouseReleased check for the popup trigger too, since some
    * platforms report it only on release.
    */
   ImagePanelMouseListener(ImagePanel panel, boolean handledOnPress) {
      this.panel = panel;
      this.handledOnPress = handledOnPress;
   }

   public final void mousePressed(MouseEvent evt) {
      // Middle button toggles 1:1 scale
      if(SwingUtilities.isMiddleMouseButton(evt)) {
         // Middle clicks outside the drawn image are ignored.
         if(!panel.imageBounds.contains(evt.getX(), evt.getY())) {
            return;
         }
         // A second middle click goes back to scale 1.0, the fit-to-window size, and clears the
         // flag.
         if(panel.maxScale) {
            panel.scale = 1.0;
            panel.maxScale = false;
            panel.repaint();
            return;
         }
         Insets insets = panel.getInsets(panel.myInsets);
         int width = panel.image.getWidth();
         int height = panel.image.getHeight();
         // Example: a 4000x3000 image in an 800x800 area gives ar 1.333. Fitting to the width
         // gives 800x600, which fits, so the height branch is not taken.
         double ar = (double)width / (double)height;
         int ww = panel.compSize.width - insets.left - insets.right;
         int wh = panel.compSize.height - insets.top - insets.bottom;
         // Repeats the fit-to-window size at the current scale until the result is larger than the
         // image in width or height; increaseScale grows panel.scale on each pass.
         do {
            panel.increaseScale();
            panel.scaledWidth = ww;
            panel.scaledHeight = (int) (((double)ww )/ ar);
            if(panel.scaledHeight > wh ) { // too tall when fitted to the width
               panel.scaledHeight = wh;
               panel.scaledWidth = (int)(((double)wh ) * ar);
            }
            panel.scaledWidth *= panel.scale;
            panel.scaledHeight *= panel.scale;
         } while(panel.scaledWidth <= width && panel.scaledHeight <= height);
         // the scaled size now exceeds the image's own size
         panel.maxScale = true;
         // now show the image at its own size
         panel.scaledWidth = width;
         panel.scaledHeight = height;
         panel.repaint();
      }
      
      // During a slide show a press shows no popup and does not open the file.
      if(panel.slideShow) {
         return;
      }

      showPopupMenu(evt);

      // doubleclick opens the image
      if(evt.getClickCount() == 2 && panel.entry != null && 
         SwingUtilities.isLeftMouseButton(evt)) {
         // Windows gets a single command string, so the path is quoted and forward slashes in dir
         // become backslashes.
         if(BelvaBex.isWindows()) { // dll approach
            try {
               Runtime.getRuntime().exec(
                             "rundll32 SHELL32.DLL,ShellExec_RunDLL \""
                             + panel.entry.directory.replace("/", "\\" ) + 
                             File.separator + panel.entry.fileName + "\"");
            } catch(IOException ioe) {
               ioe.printStackTrace();
            }
         } else if(BelvaBex.isMac()) {
            try {
               // The array form passes the path as one argument, so spaces in it need no quoting.
               String[] cmd = new String[]{
                  "open", panel.entry.directory + File.separator + panel.entry.fileName };
               Runtime.getRuntime().exec(cmd, null, null);
            } catch(IOException ioe) {
               ioe.printStackTrace();
            }
         } else {
            try {
               String[] cmd = new String[]{
                  "xdg-open", panel.entry.directory + File.separator + panel.entry.fileName };
               Runtime.getRuntime().exec(cmd, null, null);
            } catch(IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }
   }
   
   public final void mouseReleased(MouseEvent evt) {
      // Dragging ends here; the final offsets are stored before the last repaint.
      if(panel.dragging) {
         panel.dragging = false;
         panel.setDragXOffset();
         panel.setDragYOffset();
         panel.repaint(); // last repaint
      }
      if(!handledOnPress) {
         showPopupMenu(evt);
      }
   }

   private void showPopupMenu(MouseEvent evt) {
      // isPopupTrigger depends on the platform and the event type, so this may do nothing on press
      // and act on release.
      if(evt.isPopupTrigger()) {
         JPopupMenu menu = ImagePopup.create(panel.entry);
         menu.add(new JSeparator());
         menu.add(panel.new TagAction());
         menu.show((JComponent)evt.getSource(), evt.getX(), evt.getY());
      }
   }   
}
