/*
 * Static helpers that run external commands, above all ExifTool through BelvaBex.exifToolCommand,
 * and turn their output into lines, images or errors. Each launch drains the error stream on a
 * daemon thread while the caller reads standard output, so neither pipe can fill and stall the
 * child. Image helpers decode with ImageIO and rotate by an orientation string. The rest split
 * strings, convert GPS coordinates, write keywords, fill the clipboard and reset thumbnails.
 */
package belvabex;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Helpers for files, processes, ExifTool and images.
 */
public final class FileUtil {

    /**
     * No instances; every member is static.
     */
    private FileUtil() {
    }

    /**
     * The pieces between the separators; an empty string gives none.
     */
    public static String[] split(String s, char separator) {
        ArrayList<String> parts = new ArrayList<String>();
        if (s.length() > 0) {
            int start = 0;
            // Each pass takes the text up to the next separator: "a,,b" gives "a", "", "b", and a
            // trailing separator adds a final empty piece.
            for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
            parts.add(s.substring(start));
        }
        return parts.toArray(new String[0]);
    }

    public static boolean arrayContains(Object[] array, Object o) {
        // A null argument gives false even when the array holds null.
        return o != null && Arrays.asList(array).contains(o);
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads the process's error stream on a daemon thread, so a full pipe cannot stall it.
     */
    public static void drainProcess(Process process) {
        // Marked as a daemon so a drainer blocked on a stuck child does not keep the JVM alive.
        Thread t = new Thread(new StreamDrainer(process.getErrorStream()), "drain");
        t.setDaemon(true);
        t.start();
    }

    public static void waitForProcess(Process process) throws IOException {
        drainProcess(process);
        // Standard output is read to its end on the calling thread before waitFor, so the child
        // never blocks on a full output pipe; an interrupt restores the flag and returns without
        // waiting for the exit.
        new StreamDrainer(process.getInputStream()).run();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the command and returns the lines of its standard output.
     */
    public static List<String> execCommand(File dir, String... cmd) throws IOException {
        Process process = Runtime.getRuntime().exec(cmd, null, dir);
        drainProcess(process);
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        try {
            // Returns once the child closes its output; lines are decoded as UTF-8.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    public static List<String> execExifTool(String... args) throws IOException {
        return execCommand(null, BelvaBex.exifToolCommand(args));
    }

    /**
     * ExifTool's "Tag    : value" lines for the file.
     */
    public static List<String> readMetadata(File file) throws IOException {
        return execExifTool("-s", file.getAbsolutePath());
    }

    public static BufferedImage extractImage(File file, String orientation) throws IOException {
        BufferedImage img = ImageIO.read(file);
        return img == null ? null : orient(img, orientation);
    }

    /**
     * Decodes the image embedded in the file under the tag; null when the tag is empty.
     */
    public static BufferedImage extractImage(File file, String orientation, String tag) throws IOException {
        Process process = Runtime.getRuntime().exec(
                BelvaBex.exifToolCommand(new String[]{"-b", "-" + tag, file.getAbsolutePath()}), null, null);
        drainProcess(process);
        InputStream in = process.getInputStream();
        byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } finally {
            in.close();
        }
        if (bytes.length == 0) {
            return null;
        }
        // ImageIO.read returns null when no reader accepts the bytes, which also makes this method
        // return null.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        return img == null ? null : orient(img, orientation);
    }

    private static BufferedImage orient(BufferedImage img, String orientation) {
        if (orientation != null && orientation.startsWith("Rotate ")) {
            // "Rotate 90 CW" splits into "Rotate", "90" and "CW", so the image turns 90 degrees;
            // "-" and other values leave it unchanged.
            return rotateImage(img, Math.toRadians(Integer.parseInt(split(orientation, ' ')[1])));
        }
        return img;
    }

    /**
     * A raw file's embedded image: for a thumbnail the smallest first, else the largest first.
     */
    public static BufferedImage readImage(String path, boolean thumbnail) throws IOException {
        String[] tags = thumbnail ? new String[]{"ThumbnailImage", "PreviewImage", "JpgFromRaw"}
                : new String[]{"JpgFromRaw", "PreviewImage", "ThumbnailImage"};
        for (String tag : tags) {
            // The orientation "-" means the embedded image is never rotated here; the first tag
            // that decodes wins.
            BufferedImage img = extractImage(new File(path), "-", tag);
            if (img != null) {
                return img;
            }
        }
        return null;
    }

    /**
     * PSD and TIFF through ImageIO; c shows the wait cursor meanwhile.
     */
    public static BufferedImage readImage(String path, Component c) throws IOException {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            return ImageIO.read(new File(path));
        } finally {
            // The default cursor comes back even when reading throws.
            c.setCursor(Cursor.getDefaultCursor());
        }
    }

    public static BufferedImage rotateImage(BufferedImage img, double radians) {
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int w = img.getWidth();
        int h = img.getHeight();
        // The new canvas holds the rotated bounding box: a 400x300 image at 90 degrees gives
        // 300x400, and the translate below moves the old center onto the new one by (-50, 50). The
        // canvas has no alpha channel.
        int newW = (int) Math.round(w * cos + h * sin);
        int newH = (int) Math.round(h * cos + w * sin);
        BufferedImage rotated = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rotated.createGraphics();
        g.translate((newW - w) / 2.0, (newH - h) / 2.0);
        g.rotate(radians, w / 2.0, h / 2.0);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return rotated;
    }

    public static String relativePath(File base, File target) {
        // Both paths are made absolute first: base /a/b and target /a/b/c/d.jpg give "c/d.jpg",
        // with '/' as the separator on every platform.
        return base.getAbsoluteFile().toPath().relativize(target.getAbsoluteFile().toPath()).toString()
                .replace(File.separatorChar, '/');
    }

    public static ImageIcon loadIcon(Object owner, String name, String description) {
        // The name resolves against an icons folder beside this class's package on the class path.
        return new ImageIcon(FileUtil.class.getResource("icons/" + name), description);
    }

    public static void showError(Throwable t, String message) {
        t.printStackTrace();
        if (message == null) {
            // When no message is given, the exception's message is shown, or its toString when
            // that message is null.
            message = t.getMessage() != null ? t.getMessage() : t.toString();
        }
        JOptionPane.showMessageDialog(BelvaBex.mainFrame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * ExifTool's "54 deg 59' 22.80\" N" as degrees, negative for South and West.
     */
    public static double toDecimalDegrees(String[] parts, String ref) {
        double[] numbers = new double[3];
        int n = 0;
        for (String part : parts) {
            // Each part keeps only digits and dots, so "deg" and "N" give nothing: "54 deg 59'
            // 22.80\" N" yields 54, 59 and 22.80, and 54 + 59/60 + 22.8/3600 ≈ 54.9897. Only the
            // first three numbers count, and missing ones stay 0.
            String digits = part.replaceAll("[^0-9.]", "");
            if (digits.length() > 0 && n < 3) {
                numbers[n++] = Double.parseDouble(digits);
            }
        }
        double degrees = numbers[0] + numbers[1] / 60 + numbers[2] / 3600;
        if (ref == null && parts.length > 0) {
            // Without a reference the last part is used ("N" above); "S" or "W" makes the result
            // negative.
            ref = parts[parts.length - 1];
        }
        if (ref != null && (ref.trim().toUpperCase().startsWith("S") || ref.trim().toUpperCase().startsWith("W"))) {
            degrees = -degrees;
        }
        return degrees;
    }

    /**
     * Mode 0 replaces the keywords (an empty list clears them), 1 adds, 2 removes.
     */
    public static void writeKeywords(String[] keywords, File file, int mode, BackgroundTask task) throws IOException {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-overwrite_original");
        if (mode == 0) {
            // In mode 0 the empty assignment comes first, so with no keywords the call only clears
            // them; any mode other than 1 or 2 uses "=".
            args.add("-Keywords=");
        }
        String op = mode == 1 ? "+=" : mode == 2 ? "-=" : "=";
        for (String keyword : keywords) {
            // Blank keywords are skipped and the rest are trimmed: {" sky ", ""} in mode 1 gives
            // only -Keywords+=sky.
            if (keyword.trim().length() > 0) {
                args.add("-Keywords" + op + keyword.trim());
            }
        }
        args.add(file.getAbsolutePath());
        if (task != null) {
            task.setStatus("Writing keywords: " + file.getName());
        }
        ProcessBuilder pb = new ProcessBuilder(BelvaBex.exifToolCommand(args.toArray(new String[0])));
        // Merging stderr into stdout lets one read drain both, and that text becomes the message
        // of the IOException thrown on a nonzero exit code.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        InputStream in = process.getInputStream();
        byte[] out = in.readAllBytes();
        in.close();
        try {
            if (process.waitFor() != 0) {
                throw new IOException(new String(out, "UTF-8").trim());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Puts the image on the system clipboard.
     */
    public static void copyImageToClipboard(ImageEntry entry, BufferedImage img) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(img), null);
    }

    /**
     * Deletes each button's cached thumbnail, clears its icon and asks for a new one.
     */
    public static void releaseThumbnails(List buttons) {
        for (Object o : buttons) {
            ImageButton button = (ImageButton) o;
            ImageEntry entry = button.getImageEntry();
            // Folder buttons have no entry and are skipped.
            if (entry != null) {
                DBAction.deleteCachedFile(entry.directory, entry.fileName);
                // The null thumbnail is posted to the event queue, so the icon is cleared on the
                // Swing thread.
                EventQueue.invokeLater(new ThumbReadyEvent(button, null));
                ThumbnailPanel.getInstance().requestThumbnail(button);
            }
        }
    }

    /**
     * Reads a stream to its end and drops what it read.
     */
    static final class StreamDrainer implements Runnable {
        private InputStream in;

        StreamDrainer(InputStream in) {
            this.in = in;
        }

        public void run() {
            byte[] buffer = new byte[4096];
            try {
                // An IOException ends the read the same way as end of stream, and the stream is
                // closed in either case.
                while (in.read(buffer) != -1) {
                    // dropped
                }
            } catch (IOException e) {
                // the process ended
            } finally {
                closeQuietly(in);
            }
        }
    }

    /**
     * An image on the clipboard.
     */
    static final class ImageSelection implements Transferable {
        private Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Only imageFlavor is offered; asking getTransferData for any other flavor throws.
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
