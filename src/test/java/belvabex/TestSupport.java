package belvabex;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Starts the program once for all tests and makes folders of images.
 */
final class TestSupport {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            new File(System.getProperty("user.home"), ".belvabex/belvabex.properties").delete();
            BelvaBex.main(new String[0]);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            started = true;
        }
    }

    /** Waits for a task to end and for its onDone or onError to have run. */
    static void finish(BackgroundTask task) throws Exception {
        try {
            task.get();
        } catch (Exception e) {
            // onError reports it
        }
        while (task.getState() != SwingWorker.StateValue.DONE) {
            Thread.sleep(10);
        }
        // done() reaches the event thread through a Swing timer; a later timer fires after it
        final CountDownLatch latch = new CountDownLatch(1);
        Timer timer = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                latch.countDown();
            }
        });
        timer.setRepeats(false);
        timer.start();
        latch.await();
    }

    static File folder(String name) throws Exception {
        File dir = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), name).toFile();
        return dir;
    }

    static File image(File dir, String name, String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, y < h / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        ImageIO.write(img, format, f);
        return f;
    }

    static void exiftool(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "-overwrite_original";
        System.arraycopy(args, 0, all, 1, args.length);
        FileUtil.execExifTool(all);
    }

    static String tag(String tag, File f) throws Exception {
        return String.join("\n", FileUtil.execExifTool("-s3", "-" + tag, f.getAbsolutePath()));
    }

    /** Opens the folder in the tree as Open Folder does; returns its node. */
    static DefaultMutableTreeNode openFolder(File dir) throws Exception {
        ImageTree tree = ImageTree.getInstance();
        RootPopup popup = new RootPopup(tree, (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot());
        OpenFolderTask task = new OpenFolderTask(new OpenFolderAction(popup, "Open Folder...", tree),
                new JFrame[]{BelvaBex.mainFrame}, dir);
        task.execute();
        finish(task);
        return (DefaultMutableTreeNode) ((DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot()).getChildAt(0);
    }

    static void buildCatalog(File dir, boolean rebuild, boolean applyFilters) throws Exception {
        BelvaBex.setCurrentFolder(dir);
        new CatalogBuildTask(new JFrame[0], rebuild, applyFilters).compute();
    }

    /** The rows of the query, columns joined by "|". */
    static List<String> query(String sql) throws Exception {
        ResultSet rs = BelvaBex.getOpenConnection().createStatement().executeQuery(sql);
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append('|').append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The first component of the type inside c. */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a shown dialog with the title that holds a component of the type. */
    static JDialog dialog(String title, Class<?> type) throws Exception {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                        && find((JDialog) w, type) != null) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(20);
        }
    }

    /** Closes the window as its close button does. */
    static void close(final Window w) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /** The action of the popup's item with the given text. */
    static Action action(JPopupMenu popup, String text) {
        for (Component c : popup.getComponents()) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return ((JMenuItem) c).getAction();
            }
        }
        return null;
    }
}
