/*
 * JUnit tests covering catalog build and update, tag filters, the tag tree, the Tree Tags dialog,
 * and the Exif pane's binary export and tag removal. Each test makes its own image folder through
 * TestSupport and tags the images with exiftool. It then builds the catalog and checks rows with
 * SQL queries that return pipe-joined columns. All tests share the application state started once
 * in setUp.
 */
package belvabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class CatalogTest {

    /**
     * Pairs each file name with its Keywords value, sorted by file name, so that comparisons don't
     * depend on row order.
     */
    private static final String KEYWORDS = "SELECT f.filename, d.value FROM data d "
            + "JOIN file f ON f.file_id = d.file_id JOIN tag t ON t.tag_id = d.tag_id "
            + "WHERE t.tag_name = 'Keywords' ORDER BY f.filename";

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
    }

    @Test
    public void catalogBuildIndexesFilesThenSkipsUnchangedAndDropsDeleted() throws Exception {
        File dir = TestSupport.folder("cat");
        File a = TestSupport.image(dir, "a.jpg", "jpg", 20, 10);
        File b = TestSupport.image(dir, "b.jpg", "jpg", 20, 10);
        File c = TestSupport.image(dir, "sub/c.jpg", "jpg", 20, 10);
        TestSupport.exiftool("-Keywords=k", a.getPath());
        TestSupport.buildCatalog(dir, true, false);
        String path = dir.getAbsolutePath();
        // Files in the subfolder carry their own directory, so c.jpg is listed under path/sub.
        assertEquals(Arrays.asList(path + "|a.jpg|JPG", path + "|b.jpg|JPG", path + "/sub|c.jpg|JPG"),
                TestSupport.query("SELECT directory, filename, filetype FROM file ORDER BY filename"));
        assertEquals(Arrays.asList("a.jpg|k"), TestSupport.query(KEYWORDS));
        List<String> ids = TestSupport.query("SELECT file_id FROM file ORDER BY filename");

        b.delete();
        // Back-dating c.jpg makes it count as changed, so the rebuild gives it a new file_id. The
        // untouched a.jpg keeps its old id.
        c.setLastModified(c.lastModified() - 10000);
        TestSupport.buildCatalog(dir, false, false);
        List<String> now = TestSupport.query("SELECT file_id, filename FROM file ORDER BY filename");
        assertEquals(2, now.size());
        assertEquals(ids.get(0) + "|a.jpg", now.get(0));
        assertNotEquals(ids.get(2) + "|c.jpg", now.get(1));
        // The deleted b.jpg leaves no data rows behind.
        assertEquals("0", TestSupport.query("SELECT COUNT(*) FROM data WHERE file_id = " + ids.get(1)).get(0));
    }

    @Test
    public void updateCatalogReimportsAChangedFileAndDropsAMissingOne() throws Exception {
        File dir = TestSupport.folder("upd");
        File a = TestSupport.image(dir, "a.jpg", "jpg", 20, 10);
        File b = TestSupport.image(dir, "b.jpg", "jpg", 20, 10);
        TestSupport.buildCatalog(dir, true, false);
        String id = TestSupport.query("SELECT file_id FROM file WHERE filename = 'a.jpg'").get(0);
        long modified = b.lastModified();
        TestSupport.exiftool("-Keywords=new", b.getPath());
        // The old modification time is put back after exiftool rewrites b.jpg. updateCatalog is
        // still expected to reimport the new keyword.
        b.setLastModified(modified);
        DBAction.updateCatalog(b, null);
        a.delete();
        // Calling updateCatalog on a deleted file drops its file row and its data rows.
        DBAction.updateCatalog(a, null);
        assertEquals(Arrays.asList("b.jpg"), TestSupport.query("SELECT filename FROM file"));
        assertEquals("0", TestSupport.query("SELECT COUNT(*) FROM data WHERE file_id = " + id).get(0));
        assertEquals(Arrays.asList("b.jpg|new"), TestSupport.query(KEYWORDS));
    }

    @Test
    public void applyFiltersKeepsOnlyFilesWithTheTagOrTheExactValue() throws Exception {
        File dir = TestSupport.folder("filter");
        TestSupport.exiftool("-Keywords=x", TestSupport.image(dir, "a.jpg", "jpg", 20, 10).getPath());
        TestSupport.exiftool("-Keywords=x", "-Keywords=y", TestSupport.image(dir, "b.jpg", "jpg", 20, 10).getPath());
        TestSupport.image(dir, "c.jpg", "jpg", 20, 10);
        String files = "SELECT filename FROM file ORDER BY filename";
        try {
            // Filters on the presence of a Keywords tag. Only the build whose last flag is true
            // applies the filter, so c.jpg, which has no keywords, is dropped only on the second
            // build.
            BelvaBex.addFilterTags("Keywords", false);
            TestSupport.buildCatalog(dir, true, false);
            assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), TestSupport.query(files));
            TestSupport.buildCatalog(dir, true, true);
            assertEquals(Arrays.asList("a.jpg", "b.jpg"), TestSupport.query(files));
            BelvaBex.filterTags = new ArrayList<String>();
            // With an exact Keywords=x filter only a.jpg is kept. b.jpg, with keywords x and y,
            // doesn't match.
            BelvaBex.addFilterTags("Keywords=x", false);
            TestSupport.buildCatalog(dir, true, true);
            assertEquals(Arrays.asList("a.jpg"), TestSupport.query(files));
        } finally {
            // Reset in finally, so later tests don't inherit the filter.
            BelvaBex.filterTags = new ArrayList<String>();
        }
    }

    @Test
    public void tagTreeGroupsImagesByKeyword() throws Exception {
        File dir = TestSupport.folder("tags");
        TestSupport.exiftool("-Keywords=a", "-Keywords=b", TestSupport.image(dir, "a.jpg", "jpg", 20, 10).getPath());
        TestSupport.exiftool("-Keywords=b", TestSupport.image(dir, "b.jpg", "jpg", 20, 10).getPath());
        TestSupport.image(dir, "c.jpg", "jpg", 20, 10);
        TestSupport.buildCatalog(dir, true, false);
        BelvaBex.setTags("Keywords", true);
        // setTags starts a tree build in BelvaBex.treeTask. The test waits for that build before
        // reading the model.
        TestSupport.finish(BelvaBex.treeTask);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        assertEquals("Tags", root.getUserObject());
        // Images without keywords go under (none). a.jpg, which has two keywords, appears under
        // both a and b.
        assertEquals("[(none), a, b]", Collections.list(root.children()).toString());
        assertEquals("[c.jpg]", Collections.list(root.getChildAt(0).children()).toString());
        assertEquals("[a.jpg]", Collections.list(root.getChildAt(1).children()).toString());
        assertEquals("[a.jpg, b.jpg]", Collections.list(root.getChildAt(2).children()).toString());
        ImageEntry entry = (ImageEntry) ((DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0)).getUserObject();
        assertEquals(dir.getAbsolutePath() + "|JPEG", entry.directory + "|" + entry.format);

        // Tree Tags with every tag taken out, then the dialog closed: nothing is set
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The modal dialog is opened through invokeLater, so the test thread stays free to
                // find and drive it.
                new SetTagAction().actionPerformed(null);
            }
        });
        JDialog dialog = TestSupport.dialog("Tree Tags", SelectionPanel.class);
        final SelectionPanel panel = TestSupport.find(dialog, SelectionPanel.class);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                panel.selList.setSelectionInterval(0, 0);
                // Selects the first selected tag and moves it out with the left button, which
                // leaves no tags selected.
                panel.leftButtonActionPerformed(new ActionEvent(panel, 0, "<"));
            }
        });
        TestSupport.close(dialog);
        Thread.sleep(1000);
        // The sleep gives any tree build time to run. treeTags still reading Keywords shows that
        // closing the dialog set nothing.
        assertEquals("Keywords", BelvaBex.treeTags);
    }

    @Test
    public void exifPaneExportsThumbnailBytesAndRemovesTagsFromCatalog() throws Exception {
        File dir = TestSupport.folder("exif");
        File thumb = TestSupport.image(TestSupport.folder("thumb"), "t.jpg", "jpg", 16, 8);
        File a = TestSupport.image(dir, "a.jpg", "jpg", 40, 20);
        // ThumbnailImage<= embeds the small image's bytes as a.jpg's thumbnail, so the export must
        // reproduce them byte for byte.
        TestSupport.exiftool("-Keywords=k", "-ThumbnailImage<=" + thumb.getPath(), a.getPath());
        TestSupport.exiftool("-Keywords=k", TestSupport.image(dir, "b.jpg", "jpg", 40, 20).getPath());
        ExifPane.getInstance().setMetadata(FileUtil.readMetadata(a), new ImageEntry(dir.getAbsolutePath(), "a.jpg"));
        File out = new File(thumb.getParentFile(), "out.jpg");
        BinaryExportTask task = new BinaryExportTask(ExifPane.getInstance(), new JFrame[0], "ThumbnailImage", out);
        assertTrue((Boolean) task.compute());
        assertArrayEquals(Files.readAllBytes(thumb.toPath()), Files.readAllBytes(out.toPath()));

        TestSupport.buildCatalog(dir, true, false);
        ArrayList<String> tags = new ArrayList<String>(Arrays.asList("Keywords", "FileType"));
        // compute returns 2 here. Afterwards no Keywords rows remain, while each of the two images
        // still has a FileType row.
        assertEquals(2, new RemoveTagsTask(new JFrame[0], tags).compute());
        assertEquals(0, TestSupport.query(KEYWORDS).size());
        assertEquals("2", TestSupport.query("SELECT COUNT(*) FROM data d JOIN tag t ON t.tag_id = d.tag_id "
                + "WHERE t.tag_name = 'FileType'").get(0));
    }
}
