package belvabex;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.io.IOUtils;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

/**
 * An object that exposes methods to JavaScript
 *
 */
public class JSInterface {

    /**
     * One map shared by every script for as long as the class is loaded. Nothing here clears it.
     */
    private static HashMap<String, Object> map = new HashMap<String, Object>();
    
    public JSInterface() {
    }

    /**
     * Exposes method to JavaScript code which globally notifies the user
     * @param msg The message to display
     */
    public static void showMessage(final String msg) {
        // Queued on the event thread and not awaited, so the script continues before the dialog
        // closes.
        Runnable r = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Script dialog:\n" + msg, "JavaScript Message", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        EventQueue.invokeLater(r);
    }

    /**
     * Exposes method to JavaScript code which prompts the user to enter a value
     * @param prompt Message to display to user along with OK and Cancel buttons
     * @return The provided value (String) or null if the user clicks Cancel
     */
    public static String request(final String prompt)
            throws InterruptedException, InvocationTargetException {
        // Single-element array carries the answer out of the anonymous Runnable.
        final String[] response = new String[1];
        // On the event thread the dialog is shown directly, because invokeAndWait throws an Error
        // when called from that thread.
        if (EventQueue.isDispatchThread()) {
            return JOptionPane.showInputDialog(BelvaBex.mainFrame, prompt, "JavaScript Request", JOptionPane.QUESTION_MESSAGE);
        } else {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    // Cancel leaves null in the slot.
                    response[0] = JOptionPane.showInputDialog(BelvaBex.mainFrame, prompt, "JavaScript Request", JOptionPane.QUESTION_MESSAGE);
                }
            });
            return response[0];
        }
    }

    /**
     * Expose Map object to JavaScript code
     * @return The shared Map
     */
    public static HashMap getMap() {
        return map;
    }

    /**
     * Exposes method to JavaScript code which rebuilds the image tree
     */
    public static void buildTree(boolean folderSort, Runnable target) {
        // Ignored without notice while an update runs or updates are blocked. folderSort picks the
        // folder tree; otherwise the tag tree is built.
        if (!BelvaBex.isUpdating() && !BelvaBex.updatesBlocked) {
            if (folderSort) {
                BelvaBex.buildFolderTree(target, true);
            } else {
                BelvaBex.buildTagTree(target, true);
            }
        }
    }

    /**
     * Selects a node in the Image tree
     * @param node Node to select
     */
    public static void selectNode(final SN node) {
        // Selection is queued on the event thread and not awaited.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                BelvaBex.selectNode(node, false);
            }
        });
    }

    /**
     * Exposes method to JavaScript code which returns an array of SN
     * @return An array of all nodes in the primary image Tree
     */
    public static Object getNodes() throws InterruptedException, InvocationTargetException {
        // The tree is always walked on the event thread. The result is an SN array, typed as
        // Object.
        final Object[] result = new Object[1];
        if (EventQueue.isDispatchThread()) {
            result[0] = wrapNodes(ImageTree.preorderNodes());
        } else {
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    result[0] = wrapNodes(ImageTree.preorderNodes());
                }
            });
        }
        return result[0];
    }

    /**
     * Keeps preorder order. An empty enumeration gives an empty array.
     */
    static SN[] wrapNodes(Enumeration<DefaultMutableTreeNode> enumeration) {
        List<SN> list = new ArrayList<SN>();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode treeNode = enumeration.nextElement();
            list.add(new SN(treeNode));
        }
        SN[] arr = new SN[list.size()];
        return list.toArray(arr);
    }

    /**
     * Exposes method to JavaScript code which allows passing resource-intensive
     * tasks to the background
     * @param r Code to be executed in the background
     */
    public static void background(Runnable r, Runnable done) {
        new BackgroundTask(new JFrame[]{BelvaBex.mainFrame},
                r, done).start();
    }

    /**
     * Allows the user to set the file types this program will recognize
     * when loading images
     * @param extensions The extensions to include
     */
    public static void setExtensions(String extensions) {
        // Null or whitespace-only input is stored as an empty string; any other value is stored
        // untrimmed.
        if (extensions == null || extensions.trim().length() == 0) {
            extensions = "";
        }
        BelvaBex.fileExtensions = extensions;
    }

    /**
     * Allows the user to set his/her own image painter
     */
    public static void setPainter(Painter painter) {
        ImagePanel.getInstance().setPainter(painter);
    }

    /**
     * Exposes method to JavaScript code which allows the user to get an
     * EXIF tag value for the current image
     * @return The tag value
     */
    public static String getTagValue(String str) {
        return ExifPane.getInstance().getTagValue(str);
    }

    /**
     * Returns the EXIF data of a file
     */
    public static String[] getExifData(String folder, String file) {
        // Returns null when reading fails; otherwise the lines as formatted by the EXIF pane.
        List<String> output = null;
        try {
            output = ExifPane.getInstance().formatExifData(FileUtil.readMetadata(new File(folder, file)));
        } catch (IOException ex) {
            return null;
        }
        String[] results = new String[output.size()];
        return output.toArray(results);
    }

    /**
     * Allows user to set his/her own painter class on the thumbnail panel
     */
    public static void setThumbnailPainter(Painter painter) {
        ThumbnailPanel.getInstance().setPainter(painter);
    }

    /**
     * Allows the user to add a new command to the interactive menu.
     * @param cmdName Command name
     * @param cmd The command
     */
    public static void addCommand(String cmdName, Command cmd) {
        BelvaBex.addCommand(cmdName, cmd);
    }

    /**
     * Exposes method to JavaScript code which allows the user to execute ExifTool
     * @param args The args (in order) to pass to ExifTool
     * @return A string array of standard output.
     */
    public static String[] execExifTool(String... args)  {
        // On IOException the error is logged and null is returned.
        String[] results = null;
        try {
            List<String> output = FileUtil.execExifTool(args);
            results = new String[output.size()];
            return output.toArray(results);
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
            return results;
        }
    }

    /**
     * Exposes method to JavaScript code which allows the user to execute a
     * specific command
     * @param cmd The command to run
     * @return A string array of standard output.
     */
    public static String[] execCommand(String workingDir, String... cmd) {
        // On IOException the error is logged and null is returned.
        String[] results = null;
        try {
            File dir = null;
            // A working directory is used only if it exists and is a directory; otherwise null is
            // passed on.
            if (workingDir != null) {
                File proposedDir = new File(workingDir);
                if (proposedDir.exists() && proposedDir.isDirectory()) {
                    dir = proposedDir;
                }
            }
            List<String> output = FileUtil.execCommand(dir, cmd);
            results = new String[output.size()];
            return output.toArray(results);
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
            return results;
        }
    }

    /**
     * JavaScript interface to xzCompress method
     * @param dir Directory of file to compress
     * @param file Name of file to compress
     * @return True on success, false if error occurs
     */
    public static boolean xzCompress(String dir, String file) {
        try {
            XZOutputStream out = new XZOutputStream(
                    new FileOutputStream(new File(dir + File.separator
                    + file + ".xz")), new LZMA2Options());
            java.io.InputStream in = null;
            try {
                in = new FileInputStream(dir + File.separator + file);
                // Copies in 4096-byte chunks.
                IOUtils.getInstance().copyStreams(in, out, 4096);
            } finally {
                FileUtil.closeQuietly(in);
                out.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Exposes method to JavaScript code which decompresses the supplied file
     * @param dir Directory to decompress in
     * @param file File to decompress
     * @return True on success, false if error occurs: failure may indicate the
     * file is not a valid compressed file
     */
    public static boolean xzDecompress(String dir, String file) {
        // Only names ending in ".xz" are accepted.
        if (!file.endsWith(".xz")) {
            return false;
        }
        try {
            // Drops the suffix: "photo.jpg.xz" gives "photo.jpg".
            String outFileName = file.substring(0, file.length() - 3);
            File outputFile = new File(dir + File.separator + outFileName);
            // Returns false rather than overwrite an existing file.
            if (outputFile.exists()) {
                return false;
            }
            FileInputStream fis = new FileInputStream(new File(dir, file));
            FileOutputStream out = null;
            try {
                XZInputStream in = new XZInputStream(fis);
                out = new FileOutputStream(outputFile);
                IOUtils.getInstance().copyStreams(in, out, 4096);
            } finally {
                fis.close();
                FileUtil.closeQuietly(out);
            }
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Allows user to set his/her own scan directories
     * @param recurse Indicates whether or not to scan subdirectories
     * @param dirs The directories to scan
     */
    public static void setScanDirs(boolean recurse, String... dirs) {
        // Only existing directories are kept. If none survive, the current scan directories stay
        // as they are, but recurse is always updated.
        ArrayList<File> list = new ArrayList<File>();
        for (String dir : dirs) {
            File fileDir = new File(dir);
            if (fileDir.exists() && fileDir.isDirectory()) {
                list.add(fileDir);
            }
        }
        if (list.size() > 0) {
            BelvaBex.setScanDirs(list);
        }
        BelvaBex.recurseSubfolders = recurse;
    }

    /**
     * Copies the selected tree node to the destination
     * @param ref The root node to copy
     * @param destination The destination
     * @return True on success
     */
    public static boolean copyTree(SN ref, String destination) {
        // Returns false when an update is running or blocked, when the destination is not an
        // existing folder, or when the export throws.
        if (!BelvaBex.isUpdating() && !BelvaBex.updatesBlocked) {
            File dest = new File(destination);
            if (dest.exists() && dest.isDirectory()) {
                try {
                    ImageTree.exportNode(ref.treeNode, dest, null, false, false, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Populates the in-memory tree with exported data
     */
    public static void importCatalog() {
        // Does nothing while an update is running or blocked.
        if (!BelvaBex.isUpdating() && !BelvaBex.updatesBlocked) {
            DBAction.buildCatalog(false, false, true);
        }
    }

    /**
     * Updates EXIF data contained in this file
     * @return True if update succeeds: false otherwise
     */
    public static boolean refreshFile(String directory, String file) {
        // Refuses while an update is running or blocked. Any exception from the update is reported
        // as false.
        if (BelvaBex.isUpdating() || BelvaBex.updatesBlocked) {
            return false;
        }
        File imageFile = new File(directory, file);
        try {
            DBAction.updateCatalog(imageFile, null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets the status bar text
     * @param message The value
     */
    public static void setStatusText(String message, boolean persistent) {
        // Null becomes an empty string, so showStatus never receives null.
        if (message == null) {
            message = "";
        }
        StatusBar.getInstance().showStatus(message, 0,
                persistent);
    }

    /**
     * Sets the tags
     * @param str The value
     */
    public static void setTags(String str) {
        BelvaBex.setTags(str, false);
    }
}
