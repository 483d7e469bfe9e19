package belvabex;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

/**
 * Starts the program once for all tests and makes folders of images.
 */
final class TestSupport {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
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
        // SwingWorker hands done() to the event thread through a timer
        while (task.getState() != SwingWorker.StateValue.DONE) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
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
}
