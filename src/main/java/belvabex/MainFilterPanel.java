/*
 * Builds the tree-options form, its fields seeded from BelvaBex's current settings, and turns the
 * edits back into a Properties bundle.
 */
package belvabex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tree options: the folders, the file extensions, subfolders and the filter tags.
 */
public class MainFilterPanel extends JPanel {

    private ImageFolderBrowserPanel folderPanel = new ImageFolderBrowserPanel(BelvaBex.getCatalogDirectories());
    private JTextField extensionsField = new JTextField(BelvaBex.fileExtensions, 30);
    private JCheckBox subfoldersBox = new JCheckBox("Include subfolders", BelvaBex.recurseSubfolders);
    private JTextField filterField = new JTextField(String.join(",", BelvaBex.filterTags), 30);

    public MainFilterPanel() {
        super(new GridBagLayout());
        // With gridx fixed at 0 and gridy left relative, each add goes on the next row of one
        // column, and only the folder browser gets vertical weight, so it takes all spare height.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.insets = new Insets(5, 0, 0, 0);
        add(new JLabel("Folders"), c);
        c.weighty = 1;
        add(folderPanel, c);
        c.weighty = 0;
        add(new JLabel("File extensions (comma-separated)"), c);
        add(extensionsField, c);
        add(subfoldersBox, c);
        add(new JLabel("Filter tags (Tag or Tag=value, comma-separated)"), c);
        add(filterField, c);
    }

    public Properties getOptions() {
        Properties options = new Properties();
        // Folders are joined with newlines, and the text fields are trimmed; recurse is stored as
        // the string "true" or "false".
        options.setProperty("folders", String.join("\n", folderPanel.getFolders()));
        options.setProperty("extensions", extensionsField.getText().trim());
        options.setProperty("recurse", String.valueOf(subfoldersBox.isSelected()));
        options.setProperty("filterTags", filterField.getText().trim());
        return options;
    }

    /**
     * Only the extensions, the subfolder box and the filter tags are reset; the folder list keeps
     * its entries.
     */
    public void resetOptions() {
        extensionsField.setText(BelvaBex.DEFAULT_EXTENSIONS);
        subfoldersBox.setSelected(true);
        filterField.setText("");
    }
}
