/*
 * Runs in the background and writes one keyword change to every image file in a list. If the list
 * arrives empty, it is first filled from the images below the node. The mode is handed unchanged
 * to FileUtil.writeKeywords, and progress advances once per file.
 */
package belvabex;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import swingtask.UserCancelException;

/**
 * Adds, removes or replaces the keywords of every image below a node.
 */
final class KeywordTask extends BackgroundTask {

    private List fileRefs;
    private DefaultMutableTreeNode node;
    private String input;
    private int mode;

    KeywordTask(JFrame[] frames, List fileRefs, DefaultMutableTreeNode node, String input, int mode) {
        super(frames);
        this.fileRefs = fileRefs;
        this.node = node;
        this.input = input;
        this.mode = mode;
    }

    @Override
    protected Object compute() throws IOException, UserCancelException {
        // An empty list is filled in place, so the list the caller passed ends up holding the
        // collected references.
        if (fileRefs.isEmpty()) {
            ImageTree.collectImages(node, this, fileRefs);
        }
        for (Object o : fileRefs) {
            FileRef ref = (FileRef) o;
            // The comma-separated input is split again for each file, and the same keyword array
            // and mode go to every image.
            FileUtil.writeKeywords(FileUtil.split(input, ','), new File(ref.directory, ref.filename), mode, this);
            advance();
        }
        return null;
    }
}
