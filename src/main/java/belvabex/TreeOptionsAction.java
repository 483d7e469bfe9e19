/*
 * Menu action that opens a modal Tree Options dialog around a fresh MainFilterPanel, with OK,
 * Reset and Cancel buttons. The chosen button is handled by a TagOptionsDialogListener that
 * watches the option pane's property changes. The listener is attached before setVisible, because
 * setVisible blocks until the dialog closes.
 */
package belvabex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Menu action that shows the tree options; the dialog's listener applies them.
 */
public class TreeOptionsAction extends AbstractAction {

    public TreeOptionsAction() {
        super("Tree Options...");
        putValue(SHORT_DESCRIPTION, "Tree Options");
    }

    public void actionPerformed(ActionEvent e) {
        MainFilterPanel panel = new MainFilterPanel();
        Object[] options = {"OK", "Reset", "Cancel"};
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, options, options[0]);
        JDialog dialog = new JDialog(BelvaBex.mainFrame, "Tree Options", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(optionPane);
        optionPane.addPropertyChangeListener(new TagOptionsDialogListener(dialog, optionPane, panel));
        dialog.pack();
        dialog.setLocationRelativeTo(BelvaBex.mainFrame);
        dialog.setVisible(true);
    }
}
