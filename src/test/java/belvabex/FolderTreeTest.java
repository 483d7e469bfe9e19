/*
 * JUnit tests for the folder tree. They cover scanning a folder that holds images of several
 * types, a subfolder and an xz-compressed image, the folder pie chart, and the Tree Options
 * settings that rebuild the tree. rebuild runs a TreeRebuildTask and then waits for the tree build
 * it starts, so the model read afterwards is the new tree.
 */
package belvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.jfree.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

public class FolderTreeTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
    }

    @Test
    public void openFolderShowsFoldersSubfoldersAndImages() throws Exception {
        File dir = TestSupport.folder("tree");
        TestSupport.image(dir, "b.png", "png", 20, 10);
        TestSupport.image(dir, "a.jpg", "jpg", 20, 10);
        TestSupport.image(dir, "sub/c.jpg", "jpg", 20, 10);
        File plain = TestSupport.image(dir, "d.jpg", "jpg", 20, 10);
        XZOutputStream out = new XZOutputStream(new FileOutputStream(new File(dir, "d.jpg.xz")), new LZMA2Options());
        FileInputStream in = new FileInputStream(plain);
        IOUtils.getInstance().copyStreams(in, out, 4096);
        in.close();
        out.close();
        // d.jpg is compressed with XZ and then deleted, so only d.jpg.xz is left in the folder for
        // the scan to list.
        plain.delete();

        DefaultMutableTreeNode folder = TestSupport.openFolder(dir);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        assertEquals("Folders", root.getUserObject());
        assertEquals(1, root.getChildCount());
        assertEquals(dir.getName(), folder.getUserObject());
        // The subfolder comes first, then the images by name, with the compressed file listed
        // under its .xz name.
        assertEquals("[sub, a.jpg, b.png, d.jpg.xz]", Collections.list(folder.children()).toString());
        ImageEntry jpeg = (ImageEntry) ((DefaultMutableTreeNode) folder.getChildAt(1)).getUserObject();
        assertEquals("JPEG", jpeg.format);
        assertEquals(dir.getAbsolutePath(), jpeg.directory);
        assertTrue(((DefaultMutableTreeNode) folder.getChildAt(0)).getChildAt(0).toString().equals("c.jpg"));

        ImageTree.showPieChart(folder);
        PieDataset pie = ((PiePlot) TestSupport.find(MainPane.getInstance(), ChartPanel.class).getChart().getPlot())
                .getDataset();
        assertEquals("[sub]", pie.getKeys().toString());
        // The chart has a single slice, sub, at 100 percent. Images lying directly in the folder
        // get no slice.
        assertEquals(100.0, pie.getValue("sub").doubleValue(), 1e-9);
    }

    @Test
    public void treeOptionsRebuildTheTreeAndResetRestoresTheDefaults() throws Exception {
        File dir = TestSupport.folder("opts");
        TestSupport.image(dir, "a.jpg", "jpg", 20, 10);
        TestSupport.image(dir, "b.png", "png", 20, 10);
        TestSupport.image(dir, "sub/c.png", "png", 20, 10);
        BelvaBex.setCurrentFolder(dir);
        TestSupport.openFolder(dir);
        BelvaBex.fileExtensions = "png";
        BelvaBex.recurseSubfolders = false;
        // With png files only and no recursion, the rebuilt tree keeps b.png and drops a.jpg and
        // the sub folder.
        BelvaBex.addFilterTags("Keywords", false);
        MainFilterPanel panel = new MainFilterPanel();
        // Made with a null dialog and a null option pane, because rebuild hands the listener
        // straight to TreeRebuildTask.
        TagOptionsDialogListener listener = new TagOptionsDialogListener(null, null, panel);
        assertEquals("[b.png]", rebuild(listener));
        assertEquals("[Keywords]", BelvaBex.filterTags.toString());
        // resetOptions restores the default extensions, turns recursion back on and empties the
        // filter list, so sub and a.jpg return.
        panel.resetOptions();
        assertEquals("[sub, a.jpg, b.png]", rebuild(listener));
        assertEquals(BelvaBex.DEFAULT_EXTENSIONS + "|true|[]",
                BelvaBex.fileExtensions + "|" + BelvaBex.recurseSubfolders + "|" + BelvaBex.filterTags);
    }

    private static String rebuild(TagOptionsDialogListener listener) throws Exception {
        TreeRebuildTask task = new TreeRebuildTask(listener, BelvaBex.mainFrame);
        task.execute();
        TestSupport.finish(task);
        // Waits first for the rebuild task and then for the tree build it started, in that order.
        TestSupport.finish(BelvaBex.treeTask);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        return Collections.list(root.getChildAt(0).children()).toString();
    }
}
