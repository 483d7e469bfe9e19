/*
 * An action that shows a tag picker in a modal option dialog, seeded from BelvaBex.ini and the
 * current BelvaBex.treeTags. If the user confirms, it starts a TagDialog with the picker.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class SetTagAction extends AbstractAction {
   
   public SetTagAction() {
      super("Tree Tags...");
      // Mnemonic R and accelerator Shift+Alt+T.
      putValue(MNEMONIC_KEY, KeyEvent.VK_R);
      putValue(ACCELERATOR_KEY, KeyStroke.getAWTKeyStroke(KeyEvent.VK_T,
         InputEvent.SHIFT_MASK | InputEvent.ALT_MASK));
      putValue(SMALL_ICON, FileUtil.loadIcon(this, "tag.png", ""));
      putValue(SHORT_DESCRIPTION, "Tree Tags");
   }

   public void actionPerformed(ActionEvent evt) {
      PickerPanel picker = new PickerPanel("tags. These tags define the tree hierarchy.");
      picker.loadSettings(BelvaBex.ini);
      picker.setSelection(BelvaBex.treeTags, 10);
      Object[] options = new Object[]{ "Set Tags", "Cancel"};
      // the first option is the default
      int choice = JOptionPane.showOptionDialog(BelvaBex.mainFrame, picker,
         "Tree Tags",
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
         null, options, options[0]);
      // Set the tags
      if(choice == 0) { // 0 is Set Tags; Cancel and closing the dialog set nothing
         // The main frame is passed inside a one-element array; the picker carries the chosen tags
         // to the task.
         TagDialog task = new TagDialog(new JFrame[]{BelvaBex.mainFrame}, picker);
         task.start();
      }
   }   
}
