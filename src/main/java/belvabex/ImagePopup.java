/*
 * Builds a right-click menu for one image entry and links each item to an AbstractAction inner
 * class. The constructor picks the open and locate items by desktop platform. It adds keyword
 * editing only when the preference allows it. It ends with one item per registered script command,
 * after a separator. Each action does one of three things: calls the image tree, launches an
 * external program through Runtime.exec, or starts a background task with the action itself passed
 * in.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.tree.DefaultMutableTreeNode;

public class ImagePopup extends JPopupMenu {

    private ImagePopup(final ImageEntry entry) {
        super();
        // Order of adds is menu order. View, Slideshow, Map, Export, Copy and Delete appear on
        // every platform.
        add(new View(entry));
        //Desktop platform-specific entries
        if (BelvaBex.isWindows()) {
            // Windows gets three items and macOS gets two. The else branch, also with two, covers
            // any system that is neither Windows nor Mac.
            add(new Open(entry));
            add(new OpenWith(entry));
            add(new LocateOnDisk(entry));
        } else if (BelvaBex.isMac()) {
            add(new OpenMac(entry));
            add(new OpenInFinderMac(entry));
        } else {
            add(new OpenLinux(entry));
            add(new OpenFolderLinux(entry));
        }
        add(new Slideshow(entry));
        add(new Map());
        add(new ImageExport(entry));
        // The preference is read only at construction, so a menu already built keeps its item set.
        if (AppPrefs.getInstance().isKeywordEditingEnabled()) {
            add(new KeywordsAction(entry));
        }
        add(new Copy(entry));
        add(new Delete(entry));
        // The separator is added only when at least one script command exists. Each key of the
        // commands map becomes an item labelled with that key, in the map's iteration order.
        if (BelvaBex.commands.size() > 0) {
            add(new JSeparator());
            for (String key : (Set<String>) BelvaBex.commands.keySet()) {
                add(new JSAction(key, entry));
            }
        }
    }

    /**
     * Each call builds a fresh menu; nothing is reused between calls.
     */
    public static synchronized JPopupMenu create(final ImageEntry entry) {
        return new ImagePopup(entry);
    }

    class View extends AbstractAction {
        final ImageEntry entry;

        View(ImageEntry entry) {
            super("View");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Finds the tree node holding this entry and starts the slideshow there. The last
            // argument is true here and false in Slideshow.
            DefaultMutableTreeNode node = ImageTree.findNodeByUserObject(entry);
            ImageTree.getInstance().startSlideShow(node, entry, null, true);
        }
    }

    class Open extends AbstractAction {
        final ImageEntry entry;

        Open(ImageEntry entry) {
            super("Open");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Runs the shell's default action for the file. Forward slashes in the directory
                // become backslashes, so directory C:/Pics and file a.jpg give C:\Pics\a.jpg. A
                // launch failure is only printed, with no message to the user.
                Runtime.getRuntime()
                        .exec(new String[]{"rundll32", "SHELL32.DLL,ShellExec_RunDLL",
                        entry.directory.replace("/", "\\") + File.separator + entry.fileName});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class OpenWith extends AbstractAction {
        final ImageEntry entry;

        OpenWith(ImageEntry entry) {
            super("Open With");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Unlike Open, the command is passed as one string, which Runtime.exec splits at
                // whitespace into program and arguments.
                Runtime.getRuntime()
                        .exec("rundll32 shell32,OpenAs_RunDLL " + entry.directory.replace("/", "\\")
                        + File.separator + entry.fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class LocateOnDisk extends AbstractAction {
        final ImageEntry entry;

        LocateOnDisk(ImageEntry entry) {
            super("Locate on Disk");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The /select, switch opens the containing folder with the file highlighted. The
                // path is built as in Open.
                Runtime.getRuntime()
                        .exec(new String[]{"Explorer", "/select,",
                        entry.directory.replace("/", "\\") + File.separator + entry.fileName});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class OpenMac extends AbstractAction {
        final ImageEntry entry;

        OpenMac(ImageEntry entry) {
            super("Open");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Hands the file to its default application; the directory and name are joined
                // with the platform separator.
                Runtime.getRuntime().exec(new String[]{"/usr/bin/open", entry.directory + File.separatorChar + entry.fileName});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class OpenInFinderMac extends AbstractAction {
        final ImageEntry entry;

        OpenInFinderMac(ImageEntry entry) {
            super("Open In Finder");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The -R flag reveals the file in Finder instead of opening it.
                Runtime.getRuntime().exec(new String[]{"/usr/bin/open", "-R", entry.directory + File.separatorChar + entry.fileName});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class OpenLinux extends AbstractAction {
        final ImageEntry entry;

        OpenLinux(ImageEntry entry) {
            super("Open");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // xdg-open starts the desktop's default handler for the file's type.
                Runtime.getRuntime().exec(new String[]{"xdg-open", entry.directory + File.separator + entry.fileName});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class OpenFolderLinux extends AbstractAction {
        final ImageEntry entry;

        OpenFolderLinux(ImageEntry entry) {
            super("Open Folder");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Only the directory is passed, so the folder opens rather than the image.
                Runtime.getRuntime().exec(new String[]{"xdg-open", entry.directory});
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    class Slideshow extends AbstractAction {
        final ImageEntry entry;

        Slideshow(ImageEntry entry) {
            super("Slideshow");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultMutableTreeNode node = ImageTree.findNodeByUserObject(entry);
            //Folder nodes hold a String; other nodes play from their parent
            if (node.getUserObject() instanceof String) {
                ImageTree.getInstance().startSlideShow(node, entry, null, false);
                return;
            }
            // For an image node, its parent folder node is played, starting at this entry.
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            ImageTree.getInstance().startSlideShow(parent, entry, null, false);
        }
    }

    class Map extends AbstractAction {

        Map() {
            super("Map");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // GPS tags come from ExifPane, because this action holds no entry. A missing
            // GPSLatitude tag leads to the message at the end instead.
            String latitudeValue = ExifPane.getInstance().getTagValue("GPSLatitude");
            if (latitudeValue != null) {
                // Each coordinate string is split at spaces. FileUtil then turns the parts, with
                // their N/S or E/W reference tag, into decimal degrees.
                double latitude = FileUtil.toDecimalDegrees(FileUtil.split(latitudeValue, ' '),
                        ExifPane.getInstance().getTagValue("GPSLatitudeRef"));
                double longitude = FileUtil.toDecimalDegrees(
                        FileUtil.split(ExifPane.getInstance().getTagValue("GPSLongitude"), ' '),
                        ExifPane.getInstance().getTagValue("GPSLongitudeRef"));
                // The query puts latitude and longitude, joined by a plus sign, into a map URL
                // that MainPane opens.
                String url = "http://maps.google.com/?output=embed&iwloc=near&q=loc:" + latitude
                        + "+" + longitude + "&t=k";
                MainPane.getInstance().openUrl(url);
                return;
            }
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "No embedded GPS information.");
        }
    }

    class ImageExport extends AbstractAction {
        final ImageEntry entry;

        ImageExport(ImageEntry entry) {
            super("Export");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser starts at the saved export path. A null result means cancel, and nothing
            // happens.
            File dir = ImageTree.getInstance().chooseDestinationFolder(
                    BelvaBex.toFile(AppPrefs.getInstance().getExportPath()));
            if (dir != null) {
                // The folder is saved before the export starts, so the next Export opens there.
                BelvaBex.saveExportDirectory(dir);
                new ExportTask(this, new JFrame[]{BelvaBex.mainFrame}, dir).start();
            }
        }
    }

    class KeywordsAction extends AbstractAction {
        final ImageEntry entry;

        KeywordsAction(ImageEntry entry) {
            super("Keywords");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ArrayList<String> tags = new ArrayList<>();
            tags.add("Keywords");
            // Asks ExifPane for the Keywords line; the dialog appears only when exactly one line
            // comes back.
            ArrayList<String> lines = ExifPane.getInstance().getTagLines(tags);
            if (lines.size() == 1) {
                String line = lines.get(0);
                String current;
                //A bare tag name carries no keywords
                if (line.length() == 8) {
                    current = "";
                } else {
                    // The current value is the text after the colon and its following space. For
                    // "Keywords: a, b" the colon is at 8, so substring(10) gives "a, b".
                    current = line.substring(line.indexOf(':') + 2);
                }
                // Cancel returns null and skips the update; an empty string still starts the task.
                String keywords = JOptionPane.showInputDialog(BelvaBex.mainFrame,
                        "This operation will update this image's EXIF data.\n\n"
                        + "Comma-Separated Keyword(s):", current);
                if (keywords != null) {
                    new KeywordUpdateTask(this, new JFrame[]{BelvaBex.mainFrame}, keywords).start();
                }
            }
        }
    }

    class Copy extends AbstractAction {
        final ImageEntry entry;

        Copy(ImageEntry entry) {
            super("Copy");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // No dialog is shown; the task gets this action and the main frame.
            new MetadataWriteTask(this, BelvaBex.mainFrame).start();
        }
    }

    class Delete extends AbstractAction {
        final ImageEntry entry;

        Delete(ImageEntry entry) {
            super("Delete");
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The mode is checked before the confirmation dialog, and the result is handed to the
            // delete task.
            boolean isDefaultMode = AppPrefs.getInstance().getMode().equals(BelvaBex.defaultMode);
            Object[] options = {"Yes", "No"};
            String message = "Are you sure you want to delete file " + entry.fileName + "?";
            // "No" is the default, and only "Yes" (index 0) deletes; closing the dialog returns -1.
            if (JOptionPane.showOptionDialog(BelvaBex.mainFrame, message, "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 0) {
                new DeleteFileTask(this, new JFrame[]{BelvaBex.mainFrame}, isDefaultMode).start();
            }
        }
    }

    class JSAction extends AbstractAction {
        final String key;
        final ImageEntry entry;

        JSAction(String key, ImageEntry entry) {
            super(key);
            this.key = key;
            this.entry = entry;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The action carries the command key both in key and as its name, and is handed to
            // CommandTask with the main frame.
            new CommandTask(this, BelvaBex.mainFrame).start();
        }
    }
}
