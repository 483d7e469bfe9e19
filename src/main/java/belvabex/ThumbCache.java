package belvabex;

import java.io.File;

/**
 * The folder of cached thumbnails.
 */
final class ThumbCache {

    private ThumbCache() {
    }

    static void prepare() {
        // mkdirs also makes missing parents; its false result for an existing folder is ignored.
        new File(BelvaBex.thumbCacheDir).mkdirs();
    }
}
