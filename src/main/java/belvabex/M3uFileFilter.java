package belvabex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folders and playlist files for the Swing chooser.
 */
final class M3uFileFilter extends FileFilter {

    public boolean accept(File f) {
        // Directories are always accepted so the user can move between folders. The extension
        // match ignores case.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".m3u");
    }

    public String getDescription() {
        return "Playlists (*.m3u)";
    }
}
