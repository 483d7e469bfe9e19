/*
 * Builds a fresh context menu each time create is called, with refresh and delete items and then
 * one item per key in BelvaBex.commands. Each item keeps the list of selected buttons and passes
 * itself as the owner of the task it starts.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Context menu for several selected thumbnails.
 */
public class MultiImagePopup extends JPopupMenu {

    private MultiImagePopup(final List buttons) {
        super();
        add(new RefreshThumbnails(buttons));
        add(new Delete(buttons));
        // The separator and script items appear only when at least one command is defined.
        if (BelvaBex.commands.size() > 0) {
            add(new JSeparator());
            for (String key : (Set<String>) BelvaBex.commands.keySet()) {
                add(new JSAction(key, buttons));
            }
        }
    }

    public static synchronized JPopupMenu create(final List buttons) {
        return new MultiImagePopup(buttons);
    }

    class RefreshThumbnails extends AbstractAction {
        final List buttons;

        RefreshThumbnails(List buttons) {
            super("Refresh Thumbnails");
            this.buttons = buttons;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new ReleaseThumbnailsTask(this, BelvaBex.mainFrame).start();
        }
    }

    class Delete extends AbstractAction {
        final List buttons;

        Delete(List buttons) {
            super("Delete");
            this.buttons = buttons;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The mode check is made before the dialog and handed to the delete task.
            boolean isDefaultMode = AppPrefs.getInstance().getMode().equals(BelvaBex.defaultMode);
            Object[] options = {"Yes", "No"};
            String message = "Are you sure you want to delete these " + buttons.size() + " files?";
            // "No" is the default button, and only index 0 ("Yes") deletes; closing the dialog
            // returns -1, which does nothing.
            if (JOptionPane.showOptionDialog(BelvaBex.mainFrame, message, "Delete", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 0) {
                new DeleteFilesTask(this, new JFrame[]{BelvaBex.mainFrame}, isDefaultMode).start();
            }
        }
    }

    class JSAction extends AbstractAction {
        final String key;
        final List buttons;

        JSAction(String key, List buttons) {
            super(key);
            this.key = key;
            this.buttons = buttons;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new MultiCommandTask(this, BelvaBex.mainFrame).start();
        }
    }
}
