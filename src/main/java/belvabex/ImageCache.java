/*
 * Keeps up to three decoded images keyed by ImageEntry in one lazily created shared instance;
 * every method is synchronized, so several threads can use it.
 */
package belvabex;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

public final class ImageCache {

    // the few images NavigationTask preloads; the oldest goes first
    private LinkedHashMap images = new LinkedHashMap();

    //Singleton
    private ImageCache() {
    }

    private static ImageCache instance;

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public synchronized BufferedImage get(ImageEntry entry) {
        return (BufferedImage) images.get(entry);
    }

    public synchronized void put(ImageEntry entry, BufferedImage image) {
        // Removing first moves a re-put entry to the newest position, because LinkedHashMap keeps
        // insertion order.
        images.remove(entry);
        images.put(entry, image);
        if (images.size() > 3) {
            // The first key is the oldest. Putting A, B, C and then D evicts A.
            images.remove(images.keySet().iterator().next());
        }
    }
}
