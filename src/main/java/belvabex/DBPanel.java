/*
 * Builds the body of the catalog import dialog on a GridBagLayout: a description, an underlined
 * link, a tag selection area with a hint, and two checkboxes. The tag selection area starts
 * hidden. The mouse handler on the link works through the static helpers at the end of the class,
 * which show or hide that area and swap the link's cursor. Callers read the user's tag choices
 * through the two getters and read the checkbox states directly from the public fields.
 */
package belvabex;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DBPanel extends JPanel {
    private JLabel descriptionLabel = new JLabel();
    /**
     * Package-private so the static helpers below can reach them through the panel argument.
     */
    JLabel linkLabel = new JLabel();
    JPanel selectPanel = new JPanel();
    private SelectionPanel selectionPanel = new SelectionPanel();
    private JLabel tagHintLabel = new JLabel();
    public JCheckBox filterCheckbox = new JCheckBox();
    public JCheckBox dropCheckbox = new JCheckBox();

    public DBPanel() {
        super();
        this.setLayout(new GridBagLayout());
        descriptionLabel.setFont(BelvaBex.labelFont);
        descriptionLabel.setText("<html><p>Files are imported based on your current folders and " +
                "file extensions. It may take a while to import a large collection.</p></html>");
        GridBagConstraints gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 0;
        gbconst.fill = GridBagConstraints.HORIZONTAL;
        // ipadx adds 175 pixels to the label's width in the layout, and weightx 1 lets it take any
        // extra horizontal space.
        gbconst.ipadx = 175;
        gbconst.anchor = GridBagConstraints.NORTH;
        gbconst.weightx = 1;
        this.add(descriptionLabel, gbconst);
        descriptionLabel.getAccessibleContext().setAccessibleName("");
        linkLabel.setText("<html><u>Advanced</u></html>");
        linkLabel.addMouseListener(new DBPanelMouseHandler(this));
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 1;
        gbconst.anchor = GridBagConstraints.NORTHWEST;
        gbconst.weightx = 1;
        gbconst.weighty = 1;
        gbconst.insets = new Insets(10, 0, 0, 0);
        this.add(linkLabel, gbconst);
        selectPanel.setLayout(new GridBagLayout());
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 1;
        gbconst.fill = GridBagConstraints.HORIZONTAL;
        // The selection panel gets 350 extra pixels of width, so the hidden area is wider than the
        // description when it is shown.
        gbconst.ipadx = 350;
        gbconst.weightx = 1;
        gbconst.weighty = 1;
        gbconst.insets = new Insets(10, 0, 0, 0);
        selectPanel.add(selectionPanel, gbconst);
        tagHintLabel.setText(
                "<html><p>You can optionally choose which tags are included in the catalog " +
                        "(the list on the right). Including only tags you're interested in will" +
                        " improve performance.</p><p><b>HINT:</b> Hold down shift while " +
                        "pressing the arrows to include only tags required for your " +
                        "current configuration.</p></html>");
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 0;
        gbconst.fill = GridBagConstraints.BOTH;
        gbconst.anchor = GridBagConstraints.WEST;
        gbconst.insets = new Insets(10, 0, 0, 0);
        selectPanel.add(tagHintLabel, gbconst);
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 2;
        gbconst.fill = GridBagConstraints.BOTH;
        gbconst.weightx = 1;
        gbconst.weighty = 1;
        this.add(selectPanel, gbconst);
        filterCheckbox.setText("Apply Filters");
        // Grid rows set the order on screen, not the order of the add calls: Clear Catalog sits in
        // row 3, above Apply Filters in row 4.
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 4;
        gbconst.anchor = GridBagConstraints.WEST;
        gbconst.insets = new Insets(5, 0, 10, 0);
        this.add(filterCheckbox, gbconst);
        dropCheckbox.setText("Clear Catalog");
        gbconst = new GridBagConstraints();
        gbconst.gridx = 0;
        gbconst.gridy = 3;
        gbconst.anchor = GridBagConstraints.WEST;
        gbconst.insets = new Insets(15, 0, 0, 0);
        this.add(dropCheckbox, gbconst);
        selectionPanel.toggleExplicitHack();
        // initialize values
        selectPanel.setVisible(false);
        // With no saved tag list, every tag starts selected. With a saved list, all tags are
        // offered as available and the saved ones are selected.
        if (AppPrefs.getInstance().getExifTags() == null)
            selectionPanel.addSelectedItems(BelvaBex.allTags);
        else {
            selectionPanel.setAvailableItems(BelvaBex.allTags);
            selectionPanel.addSelectedItems(AppPrefs.getInstance().getExifTags());
        }
        filterCheckbox.setSelected(AppPrefs.getInstance().isFilterEnabled());
    }

    /**
     * Returns the tags in the selected list, which are the ones to include in the catalog.
     */
    public final ArrayList getSelectedTags() {
        return selectionPanel.getSelectedItems();
    }

    /**
     * Despite the name, this returns whatever the selection panel reports as its available items.
     */
    public final ArrayList getUnselectedTags() {
        return selectionPanel.getAvailableItems();
    }

    // shows or hides the tag selection and switches the link text
    static void toggleAdvanced(DBPanel panel) {
        // The new link text is chosen from the visibility before the flip. A visible area gets
        // hidden and the link reads Advanced; a hidden one gets shown and the link reads Basic.
        String linkText = panel.selectPanel.isVisible() ? "Advanced" : "Basic";
        panel.selectPanel.setVisible(!panel.selectPanel.isVisible());
        panel.linkLabel.setText("<html><u>" + linkText + "</u></html>");
        // Packing the enclosing window resizes the dialog so it fits the area that was just shown
        // or hidden.
        SwingUtilities.getWindowAncestor(panel).pack();
    }

    static void setHandCursor(DBPanel panel) {
        panel.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    static void setDefaultCursor(DBPanel panel) {
        panel.linkLabel.setCursor(Cursor.getDefaultCursor());
    }
}
