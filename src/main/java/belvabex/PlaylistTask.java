/*
 * Builds an M3U playlist for all images below the popup's node in memory, then writes it to the
 * chosen file in one step. pathType is passed through to ImageTree.writePlaylistEntries.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;

import swingtask.UserCancelException;

/**
 * Writes the playlist of every image below the popup's node.
 */
final class PlaylistTask extends BackgroundTask {

    private PlaylistAction owner;
    private File file;
    private int pathType;

    PlaylistTask(PlaylistAction owner, JFrame[] frames, File file, int pathType) {
        super(frames);
        this.owner = owner;
        this.file = file;
        this.pathType = pathType;
    }

    @Override
    protected Object compute() throws IOException, UserCancelException {
        StringBuilder content = new StringBuilder();
        // Entries are gathered into the builder first, so a UserCancelException during collection
        // leaves the target file untouched.
        ImageTree.writePlaylistEntries(owner.popup.node, file, this, false, content, pathType);
        // Files.write with no options truncates an existing file, so the playlist replaces its old
        // contents in UTF-8.
        Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }
}
