package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.h2.api.ErrorCode;
import org.jvnet.winp.WinProcess;

import swingtask.UserCancelException;

/**
 * Menu action that opens the catalog importer dialog, plus static helpers that run exiftool and
 * write its output into the H2 catalog.
 */
public class DBAction extends AbstractAction {
    /**
     * Held softly so the garbage collector may drop the tag map under memory pressure;
     * updateCatalog reloads it from the tag table whenever get() returns null.
     */
    private static SoftReference cachedTags;

    /**
     * These names are always added to a user tag filter, so filtering never removes them from the
     * catalog.
     */
    public static String[] exifTagNames = new String[]{
            "FileName",
            "Directory",
            "Orientation",
            "FileType",
            "PreviewImage",
            "JpgFromRaw",
            "ThumbnailImage",
            "Picture"};

    public DBAction() {
        super("Catalog Importer...");
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
        putValue(SMALL_ICON, FileUtil.loadIcon(this, "db.png", ""));
        putValue(SHORT_DESCRIPTION, "Catalog Importer");
    }

    public void actionPerformed(ActionEvent e) {
        DBPanel dbPanel = new DBPanel();
        Object[] options = new String[]{"Import", "Cancel"};
        // The result is an index into options, so 0 means Import; closing the dialog returns -1
        // and, like Cancel, imports nothing.
        int val = JOptionPane.showOptionDialog(
                BelvaBex.mainFrame,
                dbPanel,
                "Catalog Importer - " + AppPrefs.getInstance().getCatalogName(),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null, options, options[1]);
        // user clicked Import
        if (val == 0) {
            new CatalogImportTask(
                    new JFrame[]{BelvaBex.mainFrame},
                    dbPanel).execute();
        }
    }

    /**
     * Only the direct entries of dir are checked; subfolders are not searched. A missing dir
     * returns quietly. A cancel throws before the next entry, leaving the rest in place. Whether
     * delete() succeeded is not checked.
     */
    public static void deleteFilesWithPrefix(File dir, String prefix, String msg, BackgroundTask task) throws UserCancelException {
        if (dir.exists() == false) return;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            task.checkCancelled();
            if (files[i].getName().startsWith(prefix)) {
                task.setStatus("Clearing database: " + msg);
                files[i].delete();
            }
        }
    }

    public static void buildCatalog(boolean clearCatalog, boolean applyFilters, boolean keepLog) {
        BackgroundTask task =
                new CatalogBuildTask(new JFrame[]{BelvaBex.mainFrame},
                        clearCatalog,
                        applyFilters);
        // The log is cleared before logging, so a fresh log starts with onBuildCatalog.
        if (keepLog == false) BelvaBex.eventLogger.clear();
        BelvaBex.eventLogger.log("onBuildCatalog");
        // mark the catalog as building until the task ends
        BelvaBex.catalogBuilding = true;
        task.execute();
    }

    /**
     * Updates the catalog entry for a single file: the file is re-imported
     * if it exists, otherwise its entries are removed.
     *
     * @param file File whose catalog entry needs to be updated.
     * @param task Task for showing progress.
     */
    public static void updateCatalog(File file, BackgroundTask task)
            throws ClassNotFoundException, SQLException {

        Class.forName("org.h2.Driver");
        Connection conn = null;
        try {
            String dbName = AppPrefs.getInstance().getDatabaseName();
            // With AUTOCOMMIT=OFF, changes are kept only by the explicit "commit" statements
            // below.
            String url = "jdbc:h2:~/.belvabex/database/" + dbName + ";AUTOCOMMIT=OFF";
            conn = DriverManager.getConnection(url, "pg", "");
            Statement st = conn.createStatement();
            // load cached tags, if needed
            HashMap tags;
            // An existing file is re-imported in single file mode with reimport on, so an
            // unchanged modification time does not skip it. A missing file has its rows deleted
            // instead.
            if (file.exists()) {
                // The tag-name to tag_id map is shared across calls through cachedTags.
                if (cachedTags == null) {
                    tags = new HashMap();
                    ResultSet set = st.executeQuery("SELECT tag_id, tag_name FROM tag");
                    while (set.next()) {
                        tags.put(set.getString("tag_name"), set.getInt("tag_id"));
                    }
                    cachedTags = new SoftReference(tags);
                } else {
                    tags = (HashMap) cachedTags.get();
                    // if tags have been garbage collected, need to reload from database.
                    if (tags == null) {
                        tags = new HashMap();
                        ResultSet set = st.executeQuery("SELECT tag_id, tag_name FROM tag");
                        while (set.next()) {
                            tags.put(set.getString("tag_name"), set.getInt("tag_id"));
                        }
                        cachedTags = new SoftReference(tags);
                    }
                }
                st.execute("savepoint start");
                importFiles(file, conn, tags, st, false, task, false, true, true);
            } else {
                PreparedStatement fileIdStatement =
                        conn.prepareStatement("SELECT file_id FROM file WHERE DIRECTORY = ? AND filename = ?");
                PreparedStatement fileStatement =
                        conn.prepareStatement("DELETE FROM FILE WHERE file_id = ?");
                PreparedStatement dataStatement =
                        conn.prepareStatement("DELETE FROM DATA WHERE file_id = ?");
                // Backslashes become '/' to match the directory strings stored by importFiles.
                String parentDir = file.getParentFile().getAbsolutePath().replace("\\", "/");
                String filename = file.getName();
                fileIdStatement.setString(1, parentDir);
                fileIdStatement.setString(2, filename);
                ResultSet lookupSet = fileIdStatement.executeQuery();
                // With no matching row nothing is deleted, but the commit and cache removal below
                // still run.
                if (lookupSet.next()) {
                    int fileId = lookupSet.getInt(1);
                    st.execute("savepoint start");
                    fileStatement.setInt(1, fileId);
                    fileStatement.executeUpdate();
                    dataStatement.setInt(1, fileId);
                    dataStatement.executeUpdate();
                }
                st.execute("commit");
                deleteCachedFile(parentDir, filename);
            }
        } catch (SQLException e) {
            // A catalog that was never built has no tables, so there is nothing to update; any
            // other error is passed on. The finally block still closes the connection.
            if (e.getErrorCode() != ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1) throw e;
        } finally {
            if (conn != null) conn.close();
        }
    }

    /**
     * Directory mode without reimport: files with an unchanged modification time are skipped.
     */
    static boolean importFiles(File directory,
                               Connection conn,
                               HashMap tagMap,
                               Statement st,
                               boolean skipCheck,
                               BackgroundTask task,
                               boolean overrideTagFilter) {
        return importFiles(directory, conn, tagMap, st, skipCheck, task, overrideTagFilter, false, false);
    }

    /**
     * Imports the files reported by exiftool for the given directory
     * (or single file) into the catalog.
     *
     * @param directory    Starting directory, or the file in single file mode
     * @return true if the user cancelled the import
     */
    @SneakyThrows
    static boolean importFiles(File directory,
                               Connection conn,
                               HashMap tagMap,
                               Statement st,
                               boolean skipCheck,
                               BackgroundTask task,
                               boolean overrideTagFilter,
                               boolean singleFileMode,
                               boolean reimportMode) {

        // Each file's row is built across several output lines and written only when the next
        // file's header arrives, or after the stream ends. A file is committed on its own, so a
        // failure rolls back only that file.
        boolean cancelled = false;
        ArrayList argsList = new ArrayList();
        // The parser below relies on tab-separated name/value lines ("-t") with short tag names
        // ("-s"), such as DateTimeOriginal.
        argsList.add("-t");
        argsList.add("-s");
        argsList.add("--a");
        if (singleFileMode == false) {
            // recurse
            if (BelvaBex.recurseSubfolders) {
                argsList.add("-r");
            }
            if (BelvaBex.fileExtensions.trim().length() > 0) {
                String[] exts = FileUtil.split(BelvaBex.fileExtensions, ',');
                for (String ext : exts) {
                    argsList.add("-ext");
                    argsList.add(ext.trim());
                }
            }
        }
        // dir to read
        argsList.add(directory.getAbsolutePath());
        // build the command to execute
        String[] commands = BelvaBex.exifToolCommand((String[]) argsList.toArray(new String[0]));

        // run the Exiftool command using a command in the
        // form of a String array
        Process process = Runtime.getRuntime().exec(commands, null, null);
        FileUtil.drainProcess(process);
        PreparedStatement existStatement = conn.prepareStatement(
                "SELECT file_id, modtime FROM file WHERE DIRECTORY = ? AND filename = ?");
        PreparedStatement fileStatement = conn.prepareStatement("INSERT INTO file VALUES(?,?,?,?,?,?)");
        PreparedStatement valueStatement = conn.prepareStatement("INSERT INTO data VALUES(?,?,?)");
        PreparedStatement deleteFileStatement =
                conn.prepareStatement("DELETE FROM FILE WHERE file_id = ?");
        PreparedStatement deleteDataStatement =
                conn.prepareStatement("DELETE FROM DATA WHERE file_id = ?");
        BufferedReader outputReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        boolean fileFound = false;
        int fileId = 0;
        // New ids start after the highest stored id. On an empty table MAX is NULL and getInt
        // returns 0, so the first id is 1; with max 41 it is 42.
        ResultSet lastIdSet = st.executeQuery("SELECT MAX(file_id) FROM file");
        while (lastIdSet.next()) {
            fileId = lastIdSet.getInt(1) + 1;
        }
        String currentDir = null;
        // tags to include from the preferences, plus the tags
        // that are always needed
        ArrayList filterList = null;
        // Cloned so that adding exifTagNames does not change the list held by the preferences. A
        // null filter list means every tag found in tagMap is kept.
        if (AppPrefs.getInstance().getExifTags() != null)
            filterList = (ArrayList) AppPrefs.getInstance().getExifTags().clone();
        if (filterList != null) {
            for (String tagName : exifTagNames) {
                if (filterList.contains(tagName) == false) {
                    filterList.add(tagName);
                }
            }
        }
        ArrayList requiredTags = BelvaBex.loadRequiredTags();
        ArrayList tagNames = new ArrayList();
        ArrayList tagVals = new ArrayList();
        ArrayList filteredTags = new ArrayList();
        // required tags are only checked when filters apply
        boolean verifyFilters = true;
        if ((requiredTags == null) || (false == overrideTagFilter)) {
            verifyFilters = false;
        }
        // in single file mode there is no header line, so the first line starts the file
        boolean pendingHeader = singleFileMode;
        for (String line = null; ((line = outputReader.readLine()) != null);) {
            // the start of a new group marks the previous group's end
            // so we read in the preceding items
            if (line.startsWith("=") || pendingHeader) {
                pendingHeader = false;
                // A header line ends the previous file, so its pending row is written now.
                if (fileFound) {
                    fileFound = false;
                    try {
                        // save the file to the repository if there are matches for
                        // all required tags
                        if ((verifyFilters == false) ||
                                Boolean.TRUE.equals(BelvaBex.confirmTagQuery(BelvaBex.buildTagQuery(requiredTags, tagNames, tagVals)))) {
                            // if any conditions failed, must rollback DB activities with fileId
                            fileStatement.execute();
                            // add entries to the value repository for included tag values
                            for (Iterator includedIter = filteredTags.iterator(); includedIter.hasNext();) {
                                TagValue value = (TagValue) includedIter.next();
                                valueStatement.setInt(1, value.fileId);  // file ID
                                // tag ID
                                valueStatement.setInt(2, value.tagId);
                                // tag value
                                valueStatement.setString(3, value.value);
                                valueStatement.addBatch();
                            }
                            // write the tag values
                            valueStatement.executeBatch();
                            // for the next file entry, need to use unique file_id
                            fileId++;
                            // need to commit here to really keep the changes.
                            st.execute("commit");
                        }
                    } catch (SQLException sqle) {
                        // Undoes this file's deletes and inserts back to its savepoint.
                        st.execute("ROLLBACK TO SAVEPOINT start");
                    }
                    tagNames.clear();
                    tagVals.clear();
                    // stop if the user cancelled
                    if (task != null) {
                        try {
                            task.checkCancelled();
                        } catch (UserCancelException e) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                String filename;
                // parse resulting file location
                if (singleFileMode) filename = directory.getAbsolutePath().replace("\\", "/");
                else filename = line.substring(line.indexOf(' ') + 1);
                String folderName = "";
                int folderIndex = filename.lastIndexOf('/');
                // The path must contain '/' or '\'; with neither, substring(0, -1) throws.
                if (folderIndex == -1) folderIndex = filename.lastIndexOf('\\');
                folderName = filename.substring(0, folderIndex);
                filename = filename.substring(folderIndex + 1);
                // let the task listener know the processor's whereabouts
                if (singleFileMode == false && folderName.equals(currentDir) == false) {
                    currentDir = folderName;
                    if (task != null) task.setStatus(folderName);
                }
                File file;
                if (singleFileMode) file = directory;
                else file = new File(folderName, filename);
                // File.lastModified returns 0 for a missing file. This value is the dirty check
                // compared with the stored modtime.
                long modTime = file.lastModified();
                boolean fileExists = false;
                // if the file is already cataloged, skip it when unchanged,
                // otherwise remove its old entries.
                if (skipCheck == false) {
                    existStatement.setString(1, folderName);
                    existStatement.setString(2, filename);
                    ResultSet existSet = existStatement.executeQuery();
                    if (existSet.next()) {
                        int existingId = existSet.getInt(1);
                        long existingModTime = existSet.getLong(2);
                        // if existing mod time matches the import info,
                        // we can safely skip the file
                        if ((existingModTime == modTime) && (false == reimportMode)) {
                            // stop if the user cancelled
                            if (task != null) {
                                try {
                                    task.checkCancelled();
                                } catch (UserCancelException e) {
                                    cancelled = true;
                                    break;
                                }
                            }
                            continue;
                        } else {
                            fileExists = true;
                            // lower the save point for rollback
                            if (fileExists) st.execute("savepoint start");
                            deleteFileStatement.setInt(1, existingId);
                            deleteFileStatement.executeUpdate();
                            deleteDataStatement.setInt(1, existingId);
                            deleteDataStatement.executeUpdate();
                            // remove the cached copy of the file, if any
                            if (singleFileMode == false)
                                deleteCachedFile(folderName, filename);
                        }
                    }
                }
                // now insert row into DB for value repository
                // all follow-on lines provide EXIF information
                fileStatement.setInt(1, fileId);
                // record directory location
                fileStatement.setString(2, folderName);
                // record file name
                fileStatement.setString(3, filename);
                // this is required in the system but may not
                // always be present in the image
                fileStatement.setString(4, null);
                // retain modification time for dirty checks
                fileStatement.setLong(5, modTime);
                // retain file's file_type
                int extIndex = filename.lastIndexOf('.');
                String fileExt = null;
                if (extIndex != -1) {
                    fileExt = filename.substring(extIndex + 1).toUpperCase();
                }
                fileStatement.setString(6, fileExt);
                // track that we found something in the current search to
                // process as needed.
                fileFound = true;
                // TagValues from the previous file are dropped here, not after its flush above.
                filteredTags.clear();
                if (fileExists == false) st.execute("savepoint start");
            }
            // This follow-on entry provides actual EXIF data for the file
            else if (fileFound) {
                // trim to get only right side so we can keep date values which have spaces
                // in them
                int index = line.indexOf('\t');
                if (index != -1) {
                    String key = line.substring(0, index);
                    String value = line.substring(index + 1).trim();
                    // catalog date using DateTimeOriginal
                    if (key.equals("DateTimeOriginal")) {
                        fileStatement.setString(4, value);
                    }
                    // Save any tag values that are included in the catalog
                    if (tagMap.get(key) != null) {
                        if (filterList != null) {
                            if (filterList.contains(key)) {
                                TagValue tagValue = new TagValue(
                                        fileId,
                                        ((Integer) tagMap.get(key)).intValue(),
                                        value);
                                filteredTags.add(tagValue);
                            }
                        } else {
                            TagValue tagValue = new TagValue(
                                    fileId,
                                    ((Integer) tagMap.get(key)).intValue(),
                                    value);
                            filteredTags.add(tagValue);
                        }
                        tagNames.add(key);
                        tagVals.add(value);
                    }
                }
            }
        }
        // cancelled import process
        if (cancelled) {
            // kill the process including all children to avoid zombie
            // exiftool processes hanging around in the background.
            if (BelvaBex.exifToolFile.getAbsolutePath().endsWith("exe")) {
                new WinProcess(process).killRecursively();

            } else process.destroy();
        }
        // completed successfully
        else {
            // The last file has no following header, so it is flushed here.
            try {
                if (fileFound && (verifyFilters == false || Boolean.TRUE.equals(BelvaBex.confirmTagQuery(
                        BelvaBex.buildTagQuery(requiredTags, tagNames, tagVals))))) {
                    // if any conditions failed, must rollback DB activities with fileId
                    fileStatement.execute();
                    // add entries to the value repository for included tag values
                    for (Iterator includedIter = filteredTags.iterator(); includedIter.hasNext();) {
                        TagValue value = (TagValue) includedIter.next();
                        valueStatement.setInt(1, value.fileId);  // file ID
                        // tag ID
                        valueStatement.setInt(2, value.tagId);
                        // tag value
                        valueStatement.setString(3, value.value);
                        valueStatement.addBatch();
                    }
                    // write the tag values
                    valueStatement.executeBatch();
                    // need to commit here to really keep the changes.
                    st.execute("commit");
                }
            } catch (SQLException sqle) {
                st.execute("ROLLBACK TO SAVEPOINT start");
            }
        }
        // The reader is closed whether the import ran to the end or was cancelled.
        outputReader.close();
        return cancelled;
    }

    /**
     * Missing files return false. The check is true only when the canonical path ends with the
     * name as given, so on a case-insensitive file system "img.jpg" for a stored "IMG.JPG" returns
     * false.
     */
    public static boolean isExactFileName(File file) throws IOException {
        if (file.exists() == false) return false;
        String canonicalPath = file.getCanonicalPath();
        return canonicalPath.endsWith(file.getName());
    }

    static void deleteCachedFile(String folderName, String filename) {
        // The cache path comes from the hash of folder, platform separator and name. Example: hash
        // 0x12345678 gives thumbCacheDir + "78" + separator + "56" + separator + "12345678" +
        // filename. No separator is inserted after thumbCacheDir. The folder string must match the
        // one used when the copy was cached.
        int hashCode = (folderName + File.separator + filename).hashCode();
        int hashByte1 = hashCode & 0x000000FF;
        int hashByte2 = (hashCode >> 8) & 0x000000FF;
        StringBuilder localCacheDir = new StringBuilder(BelvaBex.thumbCacheDir);
        localCacheDir.append(String.format("%02x", Integer.valueOf(hashByte1)));
        localCacheDir.append(File.separator);
        localCacheDir.append(String.format("%02x", Integer.valueOf(hashByte2)));
        File cacheDir = new File(localCacheDir.toString());
        File cacheFilePath = new File(cacheDir, String.format("%08x", hashCode) + filename);
        // Whether a file was deleted is not checked; a missing cache file is not an error.
        cacheFilePath.delete();
    }
}
