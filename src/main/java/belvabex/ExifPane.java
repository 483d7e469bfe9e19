/*
 * Holds one shared panel that shows the current image's ExifTool output in three tabs: every tag,
 * plus two user-chosen tag lists whose names are stored as comma-separated preferences under
 * userTags1 and userTags2. setMetadata turns the raw lines into "Tag: value" form and keeps them
 * in lines, which getTagValue and getTagLines search to build the user lists. Every add or remove
 * rewrites the preference and rebuilds both user lists from those stored lines, so they reflect
 * the image loaded last.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The metadata of the shown image: all of it, and two lists of tags the user picked.
 */
public class ExifPane extends JPanel {

    private static ExifPane instance;

    JList<String> allList = new JList<String>(new DefaultListModel<String>());
    JList<String> userList = new JList<String>(new DefaultListModel<String>());
    JList<String> userList2 = new JList<String>(new DefaultListModel<String>());
    FileRef lastLoadedFile;
    private ImageEntry entry;
    /**
     * The formatted lines of the shown image; empty until setMetadata runs.
     */
    private List<String> lines = new ArrayList<String>();

    private ExifPane() {
        super(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("All", new JScrollPane(allList));
        tabs.addTab("User Tags 1", new JScrollPane(userList));
        tabs.addTab("User Tags 2", new JScrollPane(userList2));
        add(tabs, BorderLayout.CENTER);
        setPreferredSize(new Dimension(320, 400));
        allList.addMouseListener(new ExifAllListMouseHandler(this));
        userList.addMouseListener(new ExifUserListMouseHandler(this));
        userList2.addMouseListener(new ExifUserList2MouseHandler(this));
    }

    public static synchronized ExifPane getInstance() {
        if (instance == null) {
            instance = new ExifPane();
        }
        return instance;
    }

    /**
     * ExifTool's "Tag    : value" lines as "Tag: value".
     */
    public List<String> formatExifData(List<String> output) {
        ArrayList<String> formatted = new ArrayList<String>();
        for (String line : output) {
            // Only the first colon splits, so a value holding colons survives: "Duration    :
            // 0:00:05" becomes "Duration: 0:00:05", and lines without any colon are dropped.
            int colon = line.indexOf(':');
            if (colon != -1) {
                formatted.add(line.substring(0, colon).trim() + ": " + line.substring(colon + 1).trim());
            }
        }
        return formatted;
    }

    /**
     * Fills the lists with the entry's metadata, unless that entry is already shown.
     */
    public void setMetadata(List output, ImageEntry entry) {
        // ImageEntry equality compares folder and file name, so selecting the same image again
        // skips the work; a null entry always refills.
        if (entry != null && entry.equals(this.entry)) {
            return;
        }
        this.entry = entry;
        lines = formatExifData(output);
        if (entry != null) {
            // lastLoadedFile changes only for a non-null entry and otherwise keeps the previous
            // file.
            lastLoadedFile = new FileRef(entry.directory, entry.fileName);
        }
        fill(allList, lines);
        refreshUserLists();
    }

    public void setImageEntry(ImageEntry entry) {
        this.entry = entry;
    }

    public String getTagValue(String tag) {
        for (String line : lines) {
            // Matching the prefix together with ": " keeps "Make" from matching "MakerNote: ...";
            // the first match wins, and null means the image lacks the tag.
            if (line.startsWith(tag + ": ")) {
                return line.substring(tag.length() + 2);
            }
        }
        return null;
    }

    /**
     * "Tag: value" for each tag, or the bare tag name when the image lacks it.
     */
    public ArrayList<String> getTagLines(List<String> tags) {
        ArrayList<String> result = new ArrayList<String>();
        for (String tag : tags) {
            String value = getTagValue(tag);
            result.add(value == null ? tag : tag + ": " + value);
        }
        return result;
    }

    public void exportBinaryData(String item) {
        // The item must contain a colon; the tag name before it also names the default file, e.g.
        // "ThumbnailImage.jpg".
        String tagName = item.substring(0, item.indexOf(':'));
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export " + tagName);
        fc.setSelectedFile(new File(tagName + ".jpg"));
        if (fc.showSaveDialog(BelvaBex.mainFrame) == JFileChooser.APPROVE_OPTION) {
            new BinaryExportTask(this, new JFrame[]{BelvaBex.mainFrame}, tagName, fc.getSelectedFile()).start();
        }
    }

    public void addToUserList(List items) {
        addTags("userTags1", tagNames(items));
    }

    public void addToUserList2(List items) {
        addTags("userTags2", tagNames(items));
    }

    public void removeUserTag() {
        removeTags("userTags1", tagNames(userList.getSelectedValuesList()));
    }

    public void removeUserTag2() {
        removeTags("userTags2", tagNames(userList2.getSelectedValuesList()));
    }

    public void addUserTag1() {
        // Copies the tags selected in the second list into the first; addUserTag2 does the
        // reverse.
        addTags("userTags1", tagNames(userList2.getSelectedValuesList()));
    }

    public void addUserTag2() {
        addTags("userTags2", tagNames(userList.getSelectedValuesList()));
    }

    /**
     * Drops the tags from the catalog's tag list and deletes their rows from the catalog.
     */
    public static void removeFromCatalogTags(List items) {
        ArrayList<String> names = tagNames(items);
        // A null preference stands for every tag, so the full list is copied before the removed
        // names are taken out of it.
        ArrayList<String> kept = AppPrefs.getInstance().getExifTags();
        if (kept == null) {
            kept = new ArrayList<String>(BelvaBex.allTags);
        }
        kept.removeAll(names);
        AppPrefs.getInstance().setExifTags(kept);
        new RemoveTagsTask(new JFrame[]{BelvaBex.mainFrame}, names).start();
    }

    private static ArrayList<String> tagNames(List items) {
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : items) {
            String item = (String) o;
            int colon = item.indexOf(':');
            names.add(colon == -1 ? item : item.substring(0, colon));
        }
        return names;
    }

    private ArrayList<String> userTags(String key) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and addTags and removeTags
        // change the list; an empty preference yields an empty list because split returns no
        // pieces for "".
        return new ArrayList<String>(Arrays.asList(FileUtil.split(AppPrefs.getInstance().get(key, ""), ',')));
    }

    private void addTags(String key, List<String> names) {
        ArrayList<String> tags = userTags(key);
        for (String name : names) {
            // Keeps the stored order and skips duplicates: "Make,Model" plus ["Model", "ISO"] is
            // saved as "Make,Model,ISO".
            if (!tags.contains(name)) {
                tags.add(name);
            }
        }
        AppPrefs.getInstance().set(key, String.join(",", tags));
        refreshUserLists();
    }

    private void removeTags(String key, List<String> names) {
        ArrayList<String> tags = userTags(key);
        tags.removeAll(names);
        AppPrefs.getInstance().set(key, String.join(",", tags));
        refreshUserLists();
    }

    private void refreshUserLists() {
        // Both lists are rebuilt from the current image's lines, so a tag the image lacks appears
        // as its bare name.
        fill(userList, getTagLines(userTags("userTags1")));
        fill(userList2, getTagLines(userTags("userTags2")));
    }

    private static void fill(JList<String> list, List<String> items) {
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String item : items) {
            model.addElement(item);
        }
        // A new model replaces the old one, which also drops the list's selection.
        list.setModel(model);
    }
}
