/*
 * JUnit tests for the image and folder popup actions: resized export with metadata, keyword
 * writing, playlists, keyword edits across a folder, scripted commands, and tree export. They also
 * cover JSInterface's degree conversion and xz helpers. Tasks are run by calling compute or
 * doInBackground directly on the test thread. The playlist chooser is driven through the event
 * queue while the test thread waits on a latch.
 */
package belvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.script.ScriptEngine;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class PopupTest {

    /**
     * Empty frame array passed to every task here.
     */
    private static final JFrame[] FRAMES = new JFrame[0];

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
    }

    @Test
    public void imagePopupExportsResizedCopyWithMetadataAndWritesKeywords() throws Exception {
        File dir = TestSupport.folder("pop");
        File out = TestSupport.folder("out");
        File f = TestSupport.image(dir, "big.jpg", "jpg", 1600, 1200);
        TestSupport.exiftool("-Keywords=k", f.getPath());
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) TestSupport.openFolder(dir).getChildAt(0);
        JPopupMenu popup = ImagePopup.create((ImageEntry) node.getUserObject());
        // The export shrinks the 1600x1200 image to 800x600, keeps its Keywords and sets Software
        // to BelvaBex.
        new ExportTask((ImagePopup.ImageExport) TestSupport.action(popup, "Export"), FRAMES, out).doInBackground();
        File copy = new File(out, "big.jpg");
        BufferedImage img = ImageIO.read(copy);
        assertEquals("800x600", img.getWidth() + "x" + img.getHeight());
        assertEquals("k", TestSupport.tag("Keywords", copy));
        assertEquals("BelvaBex", TestSupport.tag("Software", copy));

        // The Keywords action writes the given text as the keywords of the original file.
        new KeywordUpdateTask((ImagePopup.KeywordsAction) TestSupport.action(popup, "Keywords"), FRAMES, "x, y")
                .doInBackground();
        assertEquals("x, y", TestSupport.tag("Keywords", f));
    }

    @Test
    public void folderPopupWritesPlaylistsAndEditsKeywordsBelowTheFolder() throws Exception {
        File dir = TestSupport.folder("list");
        File a = TestSupport.image(dir, "a.jpg", "jpg", 20, 10);
        File c = TestSupport.image(dir, "sub/c.jpg", "jpg", 20, 10);
        DefaultMutableTreeNode node = TestSupport.openFolder(dir);
        PlaylistAction action = (PlaylistAction) TestSupport.action(new RootPopup(ImageTree.getInstance(), node),
                "Playlist...");
        File list = new File(dir, "l.m3u");
        // Mode 0 writes absolute paths and mode 1 writes paths relative to the folder. Both write
        // the folder names as # lines and list the subfolder's image before a.jpg.
        new PlaylistTask(action, FRAMES, list, 0).compute();
        String head = "# " + dir.getName() + "\n# sub\n";
        assertEquals(head + c.getAbsolutePath() + "\n" + a.getAbsolutePath() + "\n", Files.readString(list.toPath()));
        new PlaylistTask(action, FRAMES, list, 1).compute();
        assertEquals(head + "sub/c.jpg\na.jpg\n", Files.readString(list.toPath()));

        // closing the "replace it?" question keeps the chooser open and replaces nothing
        final File[] chosen = {list};
        // choosePlaylistFile blocks in its modal dialog, so it runs through invokeLater, and the
        // latch signals when it has returned.
        final CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                chosen[0] = ImageTree.getInstance().choosePlaylistFile();
                done.countDown();
            }
        });
        final JFileChooser chooser = TestSupport.find(TestSupport.dialog("Playlist File", JFileChooser.class),
                JFileChooser.class);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Choosing l when l.m3u already exists brings up the replace question.
                chooser.setSelectedFile(new File(dir, "l"));
                chooser.approveSelection();
            }
        });
        // The replace question is closed and then the chooser is cancelled, which must make
        // choosePlaylistFile return null.
        TestSupport.close(TestSupport.dialog("Playlist File", JOptionPane.class));
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chooser.cancelSelection();
            }
        });
        done.await();
        assertNull(chosen[0]);

        // The last argument picks the edit, and each edit reaches both a.jpg and the subfolder's
        // c.jpg. Mode 1 leaves x, y, mode 2 removes x, and mode 0 replaces the keywords.
        new KeywordTask(FRAMES, new ArrayList(), node, "x, y", 1).compute();
        assertEquals("x, y|x, y", TestSupport.tag("Keywords", a) + "|" + TestSupport.tag("Keywords", c));
        new KeywordTask(FRAMES, new ArrayList(), node, "x", 2).compute();
        assertEquals("y|y", TestSupport.tag("Keywords", a) + "|" + TestSupport.tag("Keywords", c));
        new KeywordTask(FRAMES, new ArrayList(), node, "z", 0).compute();
        assertEquals("z|z", TestSupport.tag("Keywords", a) + "|" + TestSupport.tag("Keywords", c));
        // An empty replacement clears the keywords.
        new KeywordTask(FRAMES, new ArrayList(), node, "", 0).compute();
        assertEquals("|", TestSupport.tag("Keywords", a) + "|" + TestSupport.tag("Keywords", c));
    }

    @Test
    public void scriptReadsExifDataAndAddsACommandThatThePopupRuns() throws Exception {
        File dir = TestSupport.folder("js");
        File f = TestSupport.image(dir, "s.jpg", "jpg", 20, 10);
        ImageEntry entry = (ImageEntry) ((DefaultMutableTreeNode) BelvaBex.scanFolder(dir, null).getChildAt(0))
                .getUserObject();
        ScriptEngine engine = new NashornEngineProvider().getEngine();
        engine.put("dir", dir.getAbsolutePath());
        try {
            // The script registers a Mark command whose function runs exiftool on the first file.
            // It then returns the Exif lines of s.jpg as a String array.
            String[] data = (String[]) engine.eval("var JS = Java.type('belvabex.JSInterface');"
                    + "JS.addCommand('Mark', new (Java.type('belvabex.Command'))(function (files) {"
                    + "JS.execExifTool('-overwrite_original', '-Keywords=done', files[0].dir + '/' + files[0].name);"
                    + "}));"
                    + "JS.getExifData(dir, 's.jpg');");
            assertTrue(Arrays.asList(data).contains("FileType: JPEG"));
            // Running the popup's Mark action calls the script function, which writes the keyword
            // checked below.
            new CommandTask((ImagePopup.JSAction) TestSupport.action(ImagePopup.create(entry), "Mark"), FRAMES)
                    .doInBackground();
        } finally {
            // Unregistered in finally, so the command doesn't carry over into other tests.
            BelvaBex.commands.remove("Mark");
        }
        assertEquals("done", TestSupport.tag("Keywords", f));
    }

    @Test
    public void exportNodeEscapesFolderNamesAndSkipsIdenticalFiles() throws Exception {
        File one = TestSupport.image(TestSupport.folder("one"), "a.jpg", "jpg", 20, 10);
        File two = TestSupport.image(TestSupport.folder("two"), "a.jpg", "jpg", 30, 10);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        // Makes three folder nodes named ., .. and a/b c*, each holding a.jpg from the first
        // folder. The last one also gets the second folder's different a.jpg, which has the same
        // name.
        for (String name : new String[]{".", "..", "a/b c*"}) {
            DefaultMutableTreeNode folder = new DefaultMutableTreeNode(name);
            folder.add(new DefaultMutableTreeNode(new ImageEntry(one.getParent(), "a.jpg")));
            root.add(folder);
        }
        DefaultMutableTreeNode last = (DefaultMutableTreeNode) root.getChildAt(2);
        last.add(new DefaultMutableTreeNode(new ImageEntry(two.getParent(), "a.jpg")));
        File out = TestSupport.folder("exp");
        ImageTree.exportNode(root, out, null, false, true, false);
        // The second export must not add copies of files that are identical.
        ImageTree.exportNode(root, out, null, false, true, false);
        List<String> files = new ArrayList<String>();
        try (Stream<Path> paths = Files.walk(out.toPath())) {
            paths.filter(Files::isRegularFile).forEach(p -> files.add(out.toPath().relativize(p).toString()));
        }
        Collections.sort(files);
        // The dot names become underscores, the slash becomes %2F and the asterisk becomes a plus.
        // The clashing file with different content gets the _1 suffix.
        assertEquals(Arrays.asList("_/a.jpg", "__/a.jpg", "a%2Fb c+/a.jpg", "a%2Fb c+/a_1.jpg"), files);
        // Checked by length, because the second image is wider and so differs in size.
        assertEquals(two.length(), new File(out, "a%2Fb c+/a_1.jpg").length());
        // copyTree returns false when the target folder doesn't exist.
        assertFalse(JSInterface.copyTree(new SN(root), new File(out, "missing").getPath()));
    }

    @Test
    public void mapDegreesAreNegativeSouthAndWest() {
        String[] latitude = FileUtil.split("54 deg 59' 22.56\" N", ' ');
        // 54 deg 59' 22.56" is 54 + 59/60 + 22.56/3600 = 54.9896. The reference argument overrides
        // the N in the text, so South makes the value negative.
        assertEquals(54.9896, FileUtil.toDecimalDegrees(latitude, "North"), 1e-4);
        assertEquals(-54.9896, FileUtil.toDecimalDegrees(latitude, "South"), 1e-4);
        // With a null reference, the W in the text makes 1 + 30/60 = 1.5 negative.
        assertEquals(-1.5, FileUtil.toDecimalDegrees(FileUtil.split("1 deg 30' 0.00\" W", ' '), null), 1e-9);
    }

    @Test
    public void xzDecompressRestoresWhatCompressWroteButNeverOverwrites() throws Exception {
        File dir = TestSupport.folder("xz");
        File f = new File(dir, "f.txt");
        Files.writeString(f.toPath(), "data");
        assertTrue(JSInterface.xzCompress(dir.getPath(), "f.txt"));
        Files.writeString(f.toPath(), "kept");
        // Decompression returns false and leaves the file alone while f.txt exists. Once f.txt is
        // deleted, it restores the compressed data.
        assertFalse(JSInterface.xzDecompress(dir.getPath(), "f.txt.xz"));
        assertEquals("kept", Files.readString(f.toPath()));
        f.delete();
        assertTrue(JSInterface.xzDecompress(dir.getPath(), "f.txt.xz"));
        assertEquals("data", Files.readString(f.toPath()));
    }
}
