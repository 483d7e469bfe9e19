package belvabex;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Playlist files for the native file dialog.
 */
final class FileNameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        // Case is ignored, so ".M3U" matches too.
        return name.toLowerCase().endsWith(".m3u");
    }
}
