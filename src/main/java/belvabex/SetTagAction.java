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
      // The mnemonic is R, while the accelerator is Shift+Alt+T.
      putValue(MNEMONIC_KEY, KeyEvent.VK_R);
      putValue(ACCELERATOR_KEY, KeyStroke.getAWTKeyStroke(KeyEvent.VK_T,
         InputEvent.SHIFT_MASK | InputEvent.ALT_MASK));
      putValue(SMALL_ICON, FileUtil.loadIcon(this, "tag.png", ""));
      putValue(SHORT_DESCRIPTION, "Tree Tags");
   }

   public void actionPerformed(ActionEvent evt) {
      PickerPanel ep = new PickerPanel("tags. These tags define the tree hierarchy.");
      ep.loadSettings(BelvaBex.ini);
      ep.setSelection(BelvaBex.treeTags, 10);
      Object[] o = new Object[]{ "Set Tags", "Cancel"};
      // first 'o' is the default
      int q = JOptionPane.showOptionDialog(BelvaBex.mainFrame, ep,
         "Tree Tags",
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
         null, o, o[0]);
      // Set the tags
      if(q == 0) { // 0 is Set Tags; Cancel and closing the dialog set nothing
         TagDialog tdialog = new TagDialog(new JFrame[]{BelvaBex.mainFrame}, ep);
         tdialog.start();
      }
   }   
}
