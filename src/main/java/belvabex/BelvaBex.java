/*
 * Starts the program and holds, as static fields, the settings and objects its parts share. main
 * creates the folders under the application directory, loads preferences, locates ExifTool and
 * reads its tag list, then builds the window on the event thread. loadPrefs copies stored values
 * into the fields, and savePrefs writes them back after each change to folders, extensions or
 * tags. Image trees come from two sources: scanFolder parses ExifTool output for a folder, while
 * readTagTree groups catalog data by the configured tree tags, and both are ordered by sortTree.
 * One lazily opened H2 connection is shared through getOpenConnection.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import swingtask.UserCancelException;

/**
 * The start of the program and the state its parts share.
 */
public final class BelvaBex implements Runnable {

    public static JFrame mainFrame;
    /**
     * Ends with a separator, so names are appended directly, as in appDir + "temp".
     */
    public static String appDir = System.getProperty("user.home") + File.separator + ".belvabex" + File.separator;
    public static String thumbCacheDir = appDir + "thumbs" + File.separator;
    public static File exifToolFile;
    /**
     * Filled in main from ExifTool; if ExifTool cannot run it stays empty, and then isValidTagList
     * rejects any list holding a name and isExplicitAllowed rejects every tag.
     */
    public static List<String> allTags = new ArrayList<String>();
    static final String DEFAULT_EXTENSIONS = "jpg,jpeg,png,gif,bmp,tif,tiff,psd,cr2,nef,dng,xz";
    public static String fileExtensions = DEFAULT_EXTENSIONS;
    public static boolean recurseSubfolders = true;
    public static String treeTags = "Keywords";
    static List<String> filterTags = new ArrayList<String>();
    static List<File> currentFolders = new ArrayList<File>();
    public static Map commands = new LinkedHashMap();
    public static Font labelFont = new Font("Dialog", Font.PLAIN, 12);
    public static String defaultMode = "default";
    public static AppPrefs ini;
    public static List rawFormats = Arrays.asList("CR2", "CR3", "NEF", "NRW", "ARW", "SR2", "DNG", "ORF",
            "RW2", "PEF", "RAF", "SRW", "3FR", "ERF", "MRW", "X3F");
    public static int thumbnailWidth = 800;
    public static int thumbnailHeight = 600;
    public static boolean resizeImages = false;
    public static boolean useExifTool = true;
    public static boolean applyPainters = false;
    public static int slideShowDelay = 3;
    public static boolean thumbCacheEnabled = true;
    public static boolean updatesBlocked = false;
    /**
     * Volatile because isUpdating reads it from threads other than the one that sets it.
     */
    public static volatile boolean catalogBuilding;
    public static EventLog eventLogger = new EventLog();
    public static CatalogStatus catalogStatus = new CatalogStatus();
    static ScriptEngineHolder scriptEngineHolder;
    static BackgroundTask treeTask;
    /**
     * Opened on first use by getOpenConnection and shared by every caller until closeConnection
     * clears it.
     */
    private static Connection connection;

    public static void main(String[] args) {
        new File(appDir + "temp").mkdirs();
        new File(thumbCacheDir).mkdirs();
        new File(appDir + "database").mkdirs();
        // Preferences load before the window exists, so the static settings already hold stored
        // values when the UI first reads them.
        loadPrefs();
        exifToolFile = findExifTool();
        try {
            allTags = FileUtil.execExifTool("-list");
            // Drops the first output line, then joins the rest and splits on whitespace so that a
            // line holding several names yields one entry per name; lines " A B" and "C" become
            // [A, B, C].
            allTags.remove(0);
            allTags = new ArrayList<String>(Arrays.asList(String.join(" ", allTags).trim().split("\\s+")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Without the class, scriptEngineHolder stays null and the program still starts.
            scriptEngineHolder = new NashornEngineProvider();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Swing components are created on the event thread, after all the setup above has run.
        EventQueue.invokeLater(new BelvaBex());
    }

    /**
     * Builds the main window on the event thread.
     */
    public void run() {
        mainFrame = new JFrame("BelvaBex");
        mainFrame.setIconImage(FileUtil.loadIcon(this, "logo.png", "").getImage());
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("Tools");
        menu.add(new DBAction());
        menu.add(new SetTagAction());
        menu.add(new TreeOptionsAction());
        menu.add(new RunScriptAction());
        menuBar.add(menu);
        mainFrame.setJMenuBar(menuBar);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(ImageTree.getInstance()),
                MainPane.getInstance());
        split.setDividerLocation(260);
        mainFrame.getContentPane().add(split, BorderLayout.CENTER);
        mainFrame.getContentPane().add(StatusBar.getInstance(), BorderLayout.SOUTH);
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setSize(1200, 800);
        mainFrame.setVisible(true);
    }

    private static File findExifTool() {
        // A system property overrides the search. Otherwise each PATH directory is tried in order
        // and the first executable match wins. If none is found, the bare name is returned for the
        // operating system to resolve when the process starts.
        String path = System.getProperty("belvabex.exiftool");
        if (path != null) {
            return new File(path);
        }
        String name = isWindows() ? "exiftool.exe" : "exiftool";
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.canExecute()) {
                return f;
            }
        }
        return new File(name);
    }

    /**
     * Each stored value falls back to the current field value, so the defaults declared above
     * apply on a first run.
     */
    static void loadPrefs() {
        ini = AppPrefs.getInstance();
        fileExtensions = ini.get("fileExtensions", fileExtensions);
        recurseSubfolders = Boolean.parseBoolean(ini.get("recurseSubfolders", String.valueOf(recurseSubfolders)));
        treeTags = ini.get("treeTags", treeTags);
        filterTags = new ArrayList<String>(Arrays.asList(FileUtil.split(ini.get("filterTags", ""), ',')));
        currentFolders = toFolders(ini.get("folders", ""));
    }

    /**
     * The folders of a list with one path a line.
     */
    private static List<File> toFolders(String paths) {
        List<File> folders = new ArrayList<File>();
        // Paths are stored one per line, matching the join in savePrefs.
        for (String path : FileUtil.split(paths, '\n')) {
            folders.add(new File(path));
        }
        return folders;
    }

    /**
     * Every ini.set rewrites the properties file, so each call here writes it five times; all
     * fields are saved together so the file matches the in-memory settings after any change.
     */
    static void savePrefs() {
        ini.set("fileExtensions", fileExtensions);
        ini.set("recurseSubfolders", String.valueOf(recurseSubfolders));
        ini.set("treeTags", treeTags);
        ini.set("filterTags", String.join(",", filterTags));
        ArrayList<String> paths = new ArrayList<String>();
        for (File f : currentFolders) {
            paths.add(f.getAbsolutePath());
        }
        ini.set("folders", String.join("\n", paths));
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    public static boolean canUseNativeDialogs() {
        return isMac();
    }

    public static boolean isFullScreenSupported() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isFullScreenSupported();
    }

    /**
     * ExifTool's path followed by the arguments.
     */
    public static String[] exifToolCommand(String[] args) {
        // Example: args ["-list"] gives [path of exifToolFile, "-list"]; exifToolFile must already
        // be set by main.
        String[] command = new String[args.length + 1];
        command[0] = exifToolFile.getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        return command;
    }

    /**
     * The file for a path, or null for a null or empty path or a missing file.
     */
    public static File toFile(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        File f = new File(path);
        return f.exists() ? f : null;
    }

    public static void saveExportDirectory(File dir) {
        AppPrefs.getInstance().set("exportPath", dir.getAbsolutePath());
    }

    public static void setCurrentFolder(File folder) {
        // Replaces the whole folder list with this one folder, unlike addRecentFolder, which
        // appends.
        currentFolders = new ArrayList<File>();
        currentFolders.add(folder);
        AppPrefs.getInstance().set("lastImportFolder", folder.getAbsolutePath());
        savePrefs();
    }

    public static void addRecentFolder(File folder) {
        // Folders already in the list are not added again, so the list only grows with new
        // entries.
        if (!currentFolders.contains(folder)) {
            currentFolders.add(folder);
        }
        AppPrefs.getInstance().set("lastOpenedFolder", folder.getAbsolutePath());
        savePrefs();
    }

    public static void setScanDirs(List<File> dirs) {
        currentFolders = new ArrayList<File>(dirs);
        savePrefs();
    }

    public static ArrayList<File> getCatalogDirectories() {
        return new ArrayList<File>(currentFolders);
    }

    /**
     * Synchronized with isTreeBuilding so treeTask is not read while being replaced; starting a
     * build does not cancel a running one, it only replaces the reference.
     */
    public static synchronized void buildFolderTree(Runnable whenDone, boolean reset) {
        treeTask = new TreeBuildTask(false, whenDone, reset);
        treeTask.start();
    }

    public static synchronized void buildTagTree(Runnable whenDone, boolean reset) {
        treeTask = new TreeBuildTask(true, whenDone, reset);
        treeTask.start();
    }

    /**
     * False before the first build and after the latest one has ended.
     */
    public static synchronized boolean isTreeBuilding() {
        return treeTask != null && !treeTask.isDone();
    }

    /**
     * Cancels a running tree build and waits for it to end; TRUE when one was running.
     */
    public static Boolean stopTreeBuild() {
        // Copied to a local because another thread can replace treeTask between the check and the
        // cancel.
        BackgroundTask task = treeTask;
        if (task == null || task.isDone()) {
            return Boolean.FALSE;
        }
        task.cancelTask();
        try {
            // Waits for the worker to end; the UserCancelException it raises comes back wrapped in
            // an exception, which is expected here and ignored.
            task.get();
        } catch (Exception e) {
            // the build ended
        }
        return Boolean.TRUE;
    }

    public static boolean isUpdating() {
        return isTreeBuilding() || catalogBuilding;
    }

    public static void rebuildTree(Properties options) {
        // Missing options reset the settings: no folders, no extensions, recursion on and no
        // filter tags.
        currentFolders = toFolders(options.getProperty("folders", ""));
        fileExtensions = options.getProperty("extensions", "");
        recurseSubfolders = Boolean.parseBoolean(options.getProperty("recurse", "true"));
        filterTags = new ArrayList<String>();
        addFilterTags(options.getProperty("filterTags", ""), false);
        savePrefs();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot();
        // The current root label picks the rebuild: a tag tree stays a tag tree, otherwise a
        // folder tree is built when folders exist and an empty tree is shown when none do.
        if ("Tags".equals(root.getUserObject())) {
            buildTagTree(null, true);
        } else if (!currentFolders.isEmpty()) {
            buildFolderTree(null, true);
        } else {
            ImageTree.resetTree("Empty");
        }
    }

    public static void setTags(String csv, boolean rebuild) {
        // A comma list such as "Keywords,Model" gives one tag-tree level per tag, in order.
        treeTags = csv;
        savePrefs();
        if (rebuild) {
            buildTagTree(null, true);
        }
    }

    public static void selectNode(SN sn, boolean expand) {
        // Without a stored node, a preorder walk takes the first image whose directory and file
        // name match; with no match a null node reaches ImageTree.selectNode and nothing is
        // expanded.
        DefaultMutableTreeNode node = sn.treeNode;
        if (node == null) {
            Enumeration nodes = ImageTree.preorderNodes();
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode candidate = (DefaultMutableTreeNode) nodes.nextElement();
                if (candidate.getUserObject() instanceof ImageEntry) {
                    ImageEntry entry = (ImageEntry) candidate.getUserObject();
                    if (entry.directory.equals(sn.dir) && entry.fileName.equals(sn.name)) {
                        node = candidate;
                        break;
                    }
                }
            }
        }
        ImageTree.selectNode(node);
        if (expand && node != null) {
            ImageTree.getInstance().expandPath(new TreePath(node.getPath()));
        }
    }

    public static void addCommand(String name, Command command) {
        commands.put(name, command);
    }

    public static void addFilterTags(String csv, boolean save) {
        // Trims each entry, skips blanks and duplicates and keeps first-seen order; adding "A,
        // B,,A" to [B] gives [B, A].
        for (String tag : FileUtil.split(csv, ',')) {
            tag = tag.trim();
            if (tag.length() > 0 && !filterTags.contains(tag)) {
                filterTags.add(tag);
            }
        }
        if (save) {
            savePrefs();
        }
    }

    /**
     * True when every name of the list, before any "=value", is a tag ExifTool knows.
     */
    public static boolean isValidTagList(String csv) {
        for (String tag : FileUtil.split(csv, ',')) {
            // Only the part before the first '=' is checked, so "Model=X" passes when Model is
            // known, while an empty name such as "=X" fails.
            String name = tag.split("=", 2)[0].trim();
            if (name.length() == 0 || !allTags.contains(name)) {
                return false;
            }
        }
        return true;
    }

    public static ArrayList loadRequiredTags() {
        // Null rather than an empty list means no filter is set.
        return filterTags.isEmpty() ? null : new ArrayList<String>(filterTags);
    }

    /**
     * The requirements a file fails: a "Tag" it lacks, or a "Tag=value" it holds with another value.
     */
    public static ArrayList buildTagQuery(List required, List names, List values) {
        ArrayList failed = new ArrayList();
        for (Object o : required) {
            String requirement = (String) o;
            // Example: required ["Make", "Model=X"] with names [Make, Model] and values [Canon, Y]
            // fails only on "Model=X", since Model's value is Y.
            int eq = requirement.indexOf('=');
            if (eq == -1) {
                if (!names.contains(requirement)) {
                    failed.add(requirement);
                }
                continue;
            }
            // The requirement's sides are trimmed but stored names and values are compared as they
            // are; names and values are parallel lists, so values needs an item for each name.
            String name = requirement.substring(0, eq).trim();
            String value = requirement.substring(eq + 1).trim();
            boolean found = false;
            for (int i = 0; i < names.size(); i++) {
                if (name.equals(names.get(i)) && value.equals(values.get(i))) {
                    found = true;
                }
            }
            if (!found) {
                failed.add(requirement);
            }
        }
        return failed;
    }

    public static Boolean confirmTagQuery(List failed) {
        // True only when no requirement failed.
        return Boolean.valueOf(failed.isEmpty());
    }

    /**
     * The tags the current configuration needs: tree tags, filter tags, user tags and the tags the
     * catalog always keeps.
     */
    public static ArrayList<String> getExplicitItems() {
        ArrayList<String> items = new ArrayList<String>();
        // Filter tags add only their name part, so "Model=X" adds Model.
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(FileUtil.split(treeTags, ',')));
        for (String tag : filterTags) {
            names.add(tag.split("=", 2)[0]);
        }
        names.addAll(Arrays.asList(FileUtil.split(AppPrefs.getInstance().get("userTags1", ""), ',')));
        names.addAll(Arrays.asList(FileUtil.split(AppPrefs.getInstance().get("userTags2", ""), ',')));
        names.addAll(Arrays.asList(DBAction.exifTagNames));
        // Trims, drops blanks and keeps the first occurrence, so a tag listed in several sources
        // appears once.
        for (String name : names) {
            name = name.trim();
            if (name.length() > 0 && !items.contains(name)) {
                items.add(name);
            }
        }
        return items;
    }

    public static boolean isExplicitAllowed(String tag) {
        return allTags.contains(tag);
    }

    public static synchronized Connection getOpenConnection() {
        // Opens once and caches the result; a failure is printed and null returned, and the next
        // call tries again because the field stays null.
        if (connection == null) {
            try {
                Class.forName("org.h2.Driver");
                // The database name is read only when the connection opens, so a later change of
                // name applies only after closeConnection.
                connection = DriverManager.getConnection("jdbc:h2:~/.belvabex/database/"
                        + AppPrefs.getInstance().getDatabaseName(), "pg", "");
                connection.setAutoCommit(true);
            } catch (Exception e) {
                e.printStackTrace();
                connection = null;
            }
        }
        return connection;
    }

    /**
     * Clearing the field makes the next getOpenConnection open a fresh connection with the
     * database name stored at that time.
     */
    public static synchronized void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            connection = null;
        }
    }

    /**
     * Makes the given root the tree's root and opens its first level.
     */
    static void showTree(DefaultMutableTreeNode root) {
        // The root's label goes to resetTree before the model's root is replaced, so the root's
        // user object must be a String.
        ImageTree.resetTree((String) root.getUserObject());
        ImageTree.getTreeModel().setRoot(root);
        ImageTree tree = ImageTree.getInstance();
        // Rows are expanded from the bottom up so the rows not yet visited keep their numbers;
        // only rows present at the start are expanded, so nodes revealed by these expansions stay
        // closed.
        for (int row = tree.getRowCount() - 1; row >= 0; row--) {
            tree.expandRow(row);
        }
    }

    /**
     * Scans one folder with ExifTool: a String node named after the folder, String nodes for its
     * subfolders and ImageEntry leaves.
     */
    static DefaultMutableTreeNode scanFolder(File folder, BackgroundTask task) throws IOException, UserCancelException {
        ArrayList<String> args = new ArrayList<String>();
        // -t gives the tab-separated tag and value lines parsed below and -s gives short tag
        // names; -r is added only when recurseSubfolders is set.
        args.add("-t");
        args.add("-s");
        if (recurseSubfolders) {
            args.add("-r");
        }
        // Each extension becomes its own -ext pair, so "jpg,png" adds -ext jpg -ext png.
        for (String ext : FileUtil.split(fileExtensions, ',')) {
            if (ext.trim().length() > 0) {
                args.add("-ext");
                args.add(ext.trim());
            }
        }
        // Only these tags are requested; the image tags are tested for presence and their values
        // are not kept.
        args.addAll(Arrays.asList("-FileType", "-Orientation", "-ThumbnailImage", "-PreviewImage", "-JpgFromRaw",
                "-Picture", folder.getAbsolutePath()));
        Process process = Runtime.getRuntime().exec(exifToolCommand(args.toArray(new String[0])), null, null);
        FileUtil.drainProcess(process);
        // Backslashes become slashes so the base matches the '/'-separated paths the parsing below
        // splits and keys the folder map by.
        String base = folder.getAbsolutePath().replace('\\', '/');
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(folder.getName());
        HashMap folders = new HashMap();
        folders.put(base, top);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        try {
            ImageEntry entry = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A header line starts each file; the path after the nine-character marker is
                // split at its last '/', so "/p/a/b.jpg" gives directory "/p/a" and name "b.jpg".
                if (line.startsWith("======== ")) {
                    String path = line.substring(9);
                    int slash = path.lastIndexOf('/');
                    entry = new ImageEntry(path.substring(0, slash), path.substring(slash + 1));
                    folderNode(folders, base, entry.directory).add(new DefaultMutableTreeNode(entry));
                    if (task != null) {
                        task.setStatus(path);
                        // Cancellation is checked once per file, so a cancel takes effect at the
                        // next file header.
                        task.checkCancelled();
                    }
                } else if (entry != null && line.indexOf('\t') != -1) {
                    String key = line.substring(0, line.indexOf('\t'));
                    String value = line.substring(line.indexOf('\t') + 1);
                    if (key.equals("FileType")) {
                        entry.format = value;
                    } else if (key.equals("Orientation")) {
                        entry.orientation = value;
                    } else if (key.equals("ThumbnailImage")) {
                        entry.hasThumbnail = true;
                    } else if (key.equals("PreviewImage")) {
                        entry.hasPreview = true;
                    } else if (key.equals("JpgFromRaw")) {
                        entry.hasJpgFromRaw = true;
                    } else if (key.equals("Picture")) {
                        entry.hasPicture = true;
                    }
                }
            }
        } finally {
            // destroy ends ExifTool even when parsing stops early on a cancel.
            process.destroy();
            reader.close();
        }
        sortTree(top);
        return top;
    }

    /**
     * Creates any missing folder nodes between base and the directory, one node per full path.
     * With base "/p" and directory "/p/a/b", it adds a under the top node and b under a. The
     * directory must lie under base, because the recursion stops only at a path already in the
     * map.
     */
    private static DefaultMutableTreeNode folderNode(HashMap folders, String base, String directory) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) folders.get(directory);
        if (node == null) {
            int slash = directory.lastIndexOf('/');
            node = new DefaultMutableTreeNode(directory.substring(slash + 1));
            folderNode(folders, base, directory.substring(0, slash)).add(node);
            folders.put(directory, node);
        }
        return node;
    }

    /**
     * Orders every level: folders by name first, then images by file name.
     */
    static void sortTree(DefaultMutableTreeNode node) {
        // Children are copied out, sorted with TreeNodeComparator and re-added, then each child is
        // sorted in turn, so the whole subtree ends up ordered.
        ArrayList children = Collections.list(node.children());
        Collections.sort(children, new TreeNodeComparator());
        node.removeAllChildren();
        for (Object child : children) {
            node.add((DefaultMutableTreeNode) child);
            sortTree((DefaultMutableTreeNode) child);
        }
    }

    /**
     * The tag tree from the catalog: level n holds the values of tree tag n, images are the leaves.
     */
    static DefaultMutableTreeNode readTagTree(BackgroundTask task) throws SQLException, UserCancelException {
        Connection c = getOpenConnection();
        // A missing connection becomes an exception, so the caller gets a failure rather than a
        // null.
        if (c == null) {
            throw new SQLException("The catalog cannot be opened.");
        }
        ArrayList<String> levels = new ArrayList<String>();
        for (String tag : FileUtil.split(treeTags, ',')) {
            if (tag.trim().length() > 0) {
                levels.add(tag.trim());
            }
        }
        // The query asks for the tree tags plus DBAction.exifTagNames, whose values fill in
        // format, orientation and the image flags below.
        ArrayList<String> names = new ArrayList<String>(levels);
        names.addAll(Arrays.asList(DBAction.exifTagNames));
        HashMap entries = new HashMap();
        HashMap values = new HashMap();
        // The first pass registers every file with an empty value map keyed by file_id.
        ResultSet rs = c.createStatement().executeQuery("SELECT file_id, directory, filename FROM file");
        while (rs.next()) {
            entries.put(rs.getInt(1), new ImageEntry(rs.getString(2), rs.getString(3)));
            values.put(rs.getInt(1), new HashMap());
        }
        // One placeholder per name, so three names give "?,?,?".
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < names.size(); i++) {
            marks.append(",?");
        }
        PreparedStatement ps = c.prepareStatement("SELECT d.file_id, t.tag_name, d.value FROM data d "
                + "JOIN tag t ON t.tag_id = d.tag_id WHERE t.tag_name IN (" + marks + ")");
        for (int i = 0; i < names.size(); i++) {
            ps.setString(i + 1, names.get(i));
        }
        rs = ps.executeQuery();
        while (rs.next()) {
            HashMap fileValues = (HashMap) values.get(rs.getInt(1));
            // Rows for a file_id with no file row are skipped; if a file holds the same tag twice,
            // the later row wins.
            if (fileValues != null) {
                fileValues.put(rs.getString(2), rs.getString(3));
            }
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Tags");
        // HashMap order is arbitrary, and sortTree puts the result in order at the end.
        for (Object id : entries.keySet()) {
            ImageEntry entry = (ImageEntry) entries.get(id);
            HashMap fileValues = (HashMap) values.get(id);
            entry.format = (String) fileValues.get("FileType");
            // Orientation is only overwritten when stored, keeping the value ImageEntry already
            // holds otherwise.
            if (fileValues.get("Orientation") != null) {
                entry.orientation = (String) fileValues.get("Orientation");
            }
            // These flags depend only on whether the tag was stored, not on its value.
            entry.hasThumbnail = fileValues.containsKey("ThumbnailImage");
            entry.hasPreview = fileValues.containsKey("PreviewImage");
            entry.hasJpgFromRaw = fileValues.containsKey("JpgFromRaw");
            entry.hasPicture = fileValues.containsKey("Picture");
            addTagNodes(root, levels, 0, fileValues, entry);
            if (task != null) {
                task.checkCancelled();
            }
        }
        sortTree(root);
        return root;
    }

    private static void addTagNodes(DefaultMutableTreeNode node, List<String> levels, int level, Map fileValues,
            ImageEntry entry) {
        // Past the last level the image becomes a leaf under the current branch.
        if (level == levels.size()) {
            node.add(new DefaultMutableTreeNode(entry));
            return;
        }
        ArrayList<String> items = new ArrayList<String>();
        String value = (String) fileValues.get(levels.get(level));
        // A comma-separated value puts the image under each distinct trimmed item, so "a, b, a"
        // yields branches a and b; a missing or blank value files it under "(none)".
        for (String item : FileUtil.split(value == null ? "" : value, ',')) {
            if (item.trim().length() > 0 && !items.contains(item.trim())) {
                items.add(item.trim());
            }
        }
        if (items.isEmpty()) {
            items.add("(none)");
        }
        for (String item : items) {
            DefaultMutableTreeNode child = null;
            // Existing children are matched by label so images sharing a value share a branch.
            // With levels [Keywords, Model], an image with Keywords "x,y" and Model "M" becomes
            // two leaves, under Tags/x/M and Tags/y/M.
            for (int i = 0; i < node.getChildCount() && child == null; i++) {
                DefaultMutableTreeNode candidate = (DefaultMutableTreeNode) node.getChildAt(i);
                if (item.equals(candidate.getUserObject())) {
                    child = candidate;
                }
            }
            if (child == null) {
                child = new DefaultMutableTreeNode(item);
                node.add(child);
            }
            addTagNodes(child, levels, level + 1, fileValues, entry);
        }
    }
}
