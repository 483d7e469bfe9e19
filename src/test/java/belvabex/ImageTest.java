/*
 * JUnit tests covering thumbnails and their disk cache, the image view with Exif rotation,
 * middle-click zoom, the slide show, and range selection among thumbnail buttons. Before reading
 * any results, the tests wait out work that Swing code posts to the event thread, using idle or
 * invokeAndWait.
 */
package belvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

import swingtask.UserCancelException;

public class ImageTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
    }

    /**
     * Posts an empty task and waits for it, so every event queued before it has run, such as a
     * thumbnail hand-off.
     */
    private static void idle() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void thumbnailIsMadeCachedAndReadBackFromTheCache() throws Exception {
        File dir = TestSupport.folder("thumb");
        File f = TestSupport.image(dir, "a.jpg", "jpg", 40, 20);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) BelvaBex.scanFolder(dir, null).getChildAt(0);
        ImageEntry entry = (ImageEntry) node.getUserObject();
        ImageButton button = new ImageButton(entry, node);
        ThumbnailPanel.getInstance().loadThumbnail(button);
        idle();
        int hash = (entry.directory + File.separator + entry.fileName).hashCode();
        // Rebuilds the cache path from the hash of the full path. The two folder names are the
        // hash's low byte and next byte in hex, and the file name is all eight hex digits followed
        // by the image name. For example, hash 0x1234abcd gives folders cd/ab and the file
        // 1234abcda.jpg.
        File cached = new File(BelvaBex.thumbCacheDir + String.format("%02x", hash & 0xff) + File.separator
                + String.format("%02x", hash >> 8 & 0xff), String.format("%08x", hash) + "a.jpg");
        BufferedImage thumb = ImageIO.read(cached);
        assertEquals(thumb.getWidth(), button.getIcon().getIconWidth());
        // The thumbnail keeps the 2:1 shape of the 40x20 source, within one pixel.
        assertEquals(thumb.getWidth() / 2.0, thumb.getHeight(), 1);
        assertTrue(thumb.getWidth() < 125);

        f.delete();
        // With the source file deleted, the second load can only come from the cache file.
        ImageButton again = new ImageButton(entry, node);
        ThumbnailPanel.getInstance().loadThumbnail(again);
        idle();
        assertEquals(thumb.getHeight(), again.getIcon().getIconHeight());
    }

    @Test
    public void imageViewShowsRotatedImageUprightWithItsMetadata() throws Exception {
        File dir = TestSupport.folder("view");
        // Orientation#=6 writes the raw value, which the Exif pane shows as Rotate 90 CW.
        TestSupport.exiftool("-Orientation#=6", TestSupport.image(dir, "r.jpg", "jpg", 40, 20).getPath());
        ImageEntry entry = view(dir);
        BufferedImage img = ImagePanel.getInstance().image;
        // The 40x20 image must be shown turned to 20x40. The pixel checks expect strong red at x
        // 15 and strong blue at x 5 on row 20.
        assertEquals(20, img.getWidth());
        assertEquals(40, img.getHeight());
        assertTrue((img.getRGB(15, 20) >> 16 & 0xff) > 200);
        assertTrue((img.getRGB(5, 20) & 0xff) > 200);
        assertEquals("Rotate 90 CW", ExifPane.getInstance().getTagValue("Orientation"));
        assertEquals(20, ImageTree.loadImage(entry, new Dimension(20, 10), "").getHeight());
    }

    private static ImageEntry view(File dir) throws Exception {
        ImageEntry entry = (ImageEntry) ((DefaultMutableTreeNode) BelvaBex.scanFolder(dir, null).getChildAt(0))
                .getUserObject();
        final NavigationTask task = new NavigationTask(ImageTree.getInstance(), new JFrame[]{BelvaBex.mainFrame},
                entry, null, null);
        // Runs the navigation task's two halves by hand: compute on the test thread, then onDone
        // on the event thread.
        final Object metadata = task.compute();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                task.onDone(metadata);
            }
        });
        return entry;
    }

    @Test
    public void middleClickShowsTheImageAtItsOwnSizeThenFittedAgain() throws Exception {
        File dir = TestSupport.folder("zoom");
        TestSupport.image(dir, "big.jpg", "jpg", 3000, 2000);
        // Waits until the panel's timer has stopped before the image is shown.
        while (ImagePanel.getInstance().timer.isRunning()) {
            Thread.sleep(50);
        }
        view(dir);
        int fitted = middleClick(false);
        assertTrue(fitted > 1 && fitted < 3000);
        assertEquals(3000, middleClick(true));
        // The first reading is the fitted width. One middle click shows the image at its own 3000
        // pixels, and a second click goes back to the fitted width.
        assertEquals(fitted, middleClick(true));
    }

    /** Sends a middle press to the centre of the drawn image when click is set; the drawn width. */
    private static int middleClick(final boolean click) throws Exception {
        final ImagePanel panel = ImagePanel.getInstance();
        final int[] width = new int[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Painting into a throwaway image updates imageBounds, which supplies both the
                // click position and the returned width.
                Graphics g = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB)
                        .createGraphics();
                panel.paint(g);
                if (click) {
                    panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0,
                            InputEvent.BUTTON2_DOWN_MASK, (int) panel.imageBounds.getCenterX(),
                            (int) panel.imageBounds.getCenterY(), 1, false, MouseEvent.BUTTON2));
                    // Painted again after the press, so imageBounds reflects the new scale.
                    panel.paint(g);
                }
                width[0] = panel.imageBounds.width;
            }
        });
        return width[0];
    }

    @Test
    public void slideShowWrapsToTheStartEntryAndRunsBackward() throws Exception {
        File dir = TestSupport.folder("show");
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            TestSupport.image(dir, name, "jpg", 20, 10);
        }
        ArrayList list = new ArrayList();
        ImageTree.collectImageNodes(list, BelvaBex.scanFolder(dir, null));
        int delay = BelvaBex.slideShowDelay;
        // A zero delay lets the show run without pauses. The old delay and the forward direction
        // are restored in finally.
        BelvaBex.slideShowDelay = 0;
        try {
            // Started forward at b.jpg, the show runs b, c and then wraps back to the start entry
            // b. Run backward with no start, it shows a and then wraps to c, b, a.
            assertEquals("[b.jpg, c.jpg, b.jpg, c.jpg]", show(list, true, (ImageEntry) list.get(1)));
            assertEquals("[a.jpg, c.jpg, b.jpg, a.jpg]", show(list, false, null));
        } finally {
            BelvaBex.slideShowDelay = delay;
            ImageTree.getInstance().forward = true;
        }
    }

    private static String show(ArrayList list, boolean forward, ImageEntry start) throws Exception {
        final BackgroundTask task = new BackgroundTask();
        final List<ImageEntry> shown = new ArrayList<ImageEntry>();
        // This panel records each entry it is asked to show instead of drawing it. On the fourth
        // entry it cancels the task, which makes runSlideShow throw UserCancelException. Returning
        // normally fails the test.
        ImagePanel panel = new ImagePanel(true, false) {
            public void showImage(BufferedImage img, boolean resetScale, boolean resetOffsets, ImageEntry entry,
                    boolean repaint) {
                shown.add(entry);
                if (shown.size() == 4) {
                    task.cancelTask();
                }
            }
        };
        ImageTree.getInstance().forward = forward;
        try {
            ImageTree.getInstance().runSlideShow(list, task, panel, start);
            fail();
        } catch (UserCancelException e) {
            // the cancelled task ends the show
        }
        return shown.toString();
    }

    @Test
    public void selectRangeFillsBackToThePreviousSelectionElseForward() throws Exception {
        final ArrayList nodes = new ArrayList();
        for (int i = 0; i < 6; i++) {
            nodes.add(new DefaultMutableTreeNode("f" + i));
        }
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // showNodes runs on the event thread because it builds the button grid.
                ThumbnailPanel.getInstance().showNodes(nodes, null);
            }
        });
        JPanel grid = (JPanel) ThumbnailPanel.getInstance().scrollPane.getViewport().getView();
        Component[] buttons = grid.getComponents();
        // Each string marks selected buttons by position. Clicking button 3 with buttons 0 and 4
        // selected fills back to 0, giving 0 to 3 and clearing 4.
        assertEquals("111100", selectRange(buttons, "100010", 3));
        // There is no selection before button 2, so the range fills forward from 2 to the selected
        // 5.
        assertEquals("001111", selectRange(buttons, "000001", 2));
        // Clicking button 2 when it alone is selected leaves only button 2 selected.
        assertEquals("001000", selectRange(buttons, "001000", 2));
    }

    private static String selectRange(Component[] buttons, String before, int clicked) {
        for (int i = 0; i < buttons.length; i++) {
            ((ImageButton) buttons[i]).setSelected(before.charAt(i) == '1');
        }
        ThumbnailPanel.getInstance().selectRange((ImageButton) buttons[clicked]);
        StringBuilder after = new StringBuilder();
        for (Component c : buttons) {
            after.append(((ImageButton) c).isSelected() ? '1' : '0');
        }
        return after.toString();
    }
}
