package belvabex;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectionPanelTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
    }

    @Test(timeout = 30000)
    public void movesHighlightedItemsAndShiftMovesTheExplicitTags() throws Exception {
        SelectionPanel panel = new SelectionPanel();
        panel.setAvailableItems(Arrays.asList("Make", "Model", "Keywords", "FileType"));
        panel.setLimit(2);
        panel.availList.setSelectedIndices(new int[]{0, 1});
        panel.rightButtonActionPerformed(new ActionEvent(panel, 0, ">"));
        assertEquals("[Make, Model]", panel.getSelectedItems().toString());
        assertEquals("[Keywords, FileType]", panel.getAvailableItems().toString());

        String treeTags = BelvaBex.treeTags;
        BelvaBex.treeTags = "Keywords,NoSuchTag";
        try {
            panel.toggleExplicitHack();
            panel.setLimit(11);
            panel.moveItems(panel.availList, panel.selList, true, true);
            String explicit = "Keywords, FileName, Directory, Orientation, FileType, PreviewImage, JpgFromRaw, "
                    + "ThumbnailImage, Picture";
            assertEquals("[Make, Model, " + explicit + "]", panel.getSelectedItems().toString());
            assertEquals("[]", panel.getAvailableItems().toString());
            panel.moveItems(panel.selList, panel.availList, false, true);
            assertEquals("[" + explicit + "]", panel.getSelectedItems().toString());
            assertEquals("[Make, Model]", panel.getAvailableItems().toString());
        } finally {
            BelvaBex.treeTags = treeTags;
        }

        SelectionPanel copy = new SelectionPanel();
        copy.setAvailableItems(Arrays.asList("Make", "Keywords", "Picture"));
        copy.setSelectedFromCsv(panel.getSelectionString());
        assertEquals(panel.getSelectedItems(), copy.getSelectedItems());
        assertEquals("[Make]", copy.getAvailableItems().toString());
    }
}
