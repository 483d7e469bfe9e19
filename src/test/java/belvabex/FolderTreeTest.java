package belvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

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
        plain.delete();

        ImageTree tree = ImageTree.getInstance();
        RootPopup popup = new RootPopup(tree, (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot());
        BelvaBex.setCurrentFolder(dir);
        FolderTask2 task = new FolderTask2(new OpenFolderAction(popup, "Open Folder...", tree),
                new JFrame[]{BelvaBex.mainFrame}, dir);
        task.execute();
        TestSupport.finish(task);

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        assertEquals("Folders", root.getUserObject());
        assertEquals(1, root.getChildCount());
        DefaultMutableTreeNode folder = (DefaultMutableTreeNode) root.getChildAt(0);
        assertEquals(dir.getName(), folder.getUserObject());
        assertEquals("[sub, a.jpg, b.png, d.jpg.xz]", Collections.list(folder.children()).toString());
        ImageEntry jpeg = (ImageEntry) ((DefaultMutableTreeNode) folder.getChildAt(1)).getUserObject();
        assertEquals("JPEG", jpeg.format);
        assertEquals(dir.getAbsolutePath(), jpeg.directory);
        assertTrue(((DefaultMutableTreeNode) folder.getChildAt(0)).getChildAt(0).toString().equals("c.jpg"));
    }
}
