package belvabex;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Picks up to a limit of tags from those in the catalog.
 */
public class PickerPanel extends JPanel {

    private String text;
    private JLabel label = new JLabel();
    private SelectionPanel selectionPanel = new SelectionPanel();

    public PickerPanel(String text) {
        super(new BorderLayout(0, 5));
        this.text = text;
        add(label, BorderLayout.NORTH);
        add(selectionPanel, BorderLayout.CENTER);
    }

    /**
     * Offers the catalogued tags, since the tag tree reads the catalog.
     */
    public void loadSettings(AppPrefs prefs) {
        List<String> tags = prefs.getExifTags();
        // When no tag list is saved, all known tags are offered.
        selectionPanel.setAvailableItems(tags == null ? BelvaBex.allTags : tags);
    }

    public void setSelection(String csv, int limit) {
        // text names what is picked; a limit of 5 with text "tags" reads "Select up to 5 tags".
        label.setText("Select up to " + limit + " " + text);
        // The limit is set before the CSV selection is applied.
        selectionPanel.setLimit(limit);
        selectionPanel.setSelectedFromCsv(csv);
    }

    public String getSelectionString() {
        return selectionPanel.getSelectionString();
    }
}
