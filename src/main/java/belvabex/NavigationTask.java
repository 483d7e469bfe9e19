/*
 * Shows a chosen image in the background and then warms the cache for its neighbours. compute
 * takes the image from the cache or loads it, keeps it in a field, and returns the metadata lines.
 * onDone runs after compute and shows both the image and the metadata. Only after that does it
 * queue a Preloader on the tree's pool, so the neighbours load after the current image is on
 * screen.
 */
package belvabex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

/**
 * Loads the selected image and its metadata, shows both, then preloads the images beside it.
 */
final class NavigationTask extends BackgroundTask {

    private ImageTree tree;
    private ImageEntry entry;
    private ImageEntry next;
    private ImageEntry prev;
    private BufferedImage image;

    NavigationTask(ImageTree tree, JFrame[] frames, ImageEntry entry, ImageEntry next, ImageEntry prev) {
        super(frames);
        this.tree = tree;
        this.entry = entry;
        this.next = next;
        this.prev = prev;
    }

    @Override
    protected Object compute() throws IOException {
        image = ImageCache.getInstance().get(entry);
        if (image == null) {
            image = ImageTree.loadImage(entry, null, "");
        }
        // an .xz file's metadata was saved when it was unpacked
        File saved = new File(BelvaBex.appDir + "temp" + File.separator + "EXF" + entry.fileName.hashCode() + ".TMP");
        if (entry.fileName.endsWith(".xz") && saved.exists()) {
            return Files.readAllLines(saved.toPath());
        }
        // Every non-.xz file, and any .xz file without a saved temp file, is read fresh through
        // FileUtil.
        return FileUtil.readMetadata(new File(entry.directory, entry.fileName));
    }

    @Override
    protected void onDone(Object result) {
        ImagePanel.getInstance().showImage(image, true, true, entry, true);
        ExifPane.getInstance().setMetadata((List) result, entry);
        // Either neighbour may be null; the Preloader skips null entries.
        tree.pool.execute(new Preloader(next, prev));
    }

    /**
     * Preloads the next and previous images into the cache.
     */
    static final class Preloader implements Runnable {
        private ImageEntry[] entries;

        Preloader(ImageEntry... entries) {
            this.entries = entries;
        }

        public void run() {
            try {
                // The try wraps the whole loop, so if loading the next image throws, the previous
                // one is not preloaded either.
                for (ImageEntry e : entries) {
                    // Entries already cached are skipped, so stepping back and forth does not load
                    // them again.
                    if (e != null && ImageCache.getInstance().get(e) == null) {
                        ImageCache.getInstance().put(e, ImageTree.loadImage(e, null, ""));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
