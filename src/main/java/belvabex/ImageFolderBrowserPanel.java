/*
 * Edits a list of folder paths. The constructor fills it with absolute paths, the Add... and
 * Remove buttons reach the two ActionPerformed methods through listener classes, and getFolders
 * hands back the resulting paths.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The list of current folders with Add... and Remove buttons.
 */
public class ImageFolderBrowserPanel extends JPanel {

    private DefaultListModel<String> model = new DefaultListModel<String>();
    private JList<String> list = new JList<String>(model);

    public ImageFolderBrowserPanel(List<File> folders) {
        super(new BorderLayout(0, 5));
        for (File f : folders) {
            model.addElement(f.getAbsolutePath());
        }
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        JButton add = new JButton("Add...");
        add.addActionListener(new FolderPanelFirstListener(this));
        buttons.add(add);
        JButton remove = new JButton("Remove");
        remove.addActionListener(new FolderPanelSecondListener(this));
        buttons.add(remove);
        add(buttons, BorderLayout.SOUTH);
    }

    void addButtonActionPerformed() {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Add Folder");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String path = fc.getSelectedFile().getAbsolutePath();
            // Paths are compared as absolute strings, so choosing a folder already listed adds
            // nothing.
            if (!model.contains(path)) {
                model.addElement(path);
            }
        }
    }

    void removeButtonActionPerformed() {
        // Removal goes by value and drops the first equal entry for each selected path.
        for (String path : list.getSelectedValuesList()) {
            model.removeElement(path);
        }
    }

    public List<String> getFolders() {
        ArrayList<String> folders = new ArrayList<String>();
        // Returns a new list in display order, so later edits in the panel do not change it.
        for (int i = 0; i < model.size(); i++) {
            folders.add(model.get(i));
        }
        return folders;
    }
}
