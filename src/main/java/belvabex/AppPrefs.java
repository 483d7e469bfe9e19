/*
 * Keeps the program's settings in one lazily created Properties store, loaded from
 * belvabex.properties in the application directory. get reads a key with a fallback, and set
 * changes or removes a key and then rewrites the whole file, so each change reaches disk at once.
 * The typed accessors map fixed keys to their defaults and convert booleans and comma lists to and
 * from strings.
 */
package belvabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The settings, kept in ~/.belvabex/belvabex.properties and saved on every change.
 */
public final class AppPrefs {

    private static AppPrefs instance;
    private Properties props = new Properties();
    private File file;

    private AppPrefs() {
        file = new File(BelvaBex.appDir, "belvabex.properties");
        // A missing file leaves the store empty, so every getter returns its default; a read error
        // is only printed.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                props.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(in);
            }
        }
    }

    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public synchronized String get(String key, String def) {
        return props.getProperty(key, def);
    }

    /**
     * Null removes the key, since Properties holds no null values; the parent folder is created
     * first so the first save works.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // store writes every key, so each set rewrites the full file; a write error is printed
            // and the change stays in memory.
            props.store(out, "BelvaBex");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    public String getCatalogName() {
        return get("catalogName", "Catalog");
    }

    public String getDatabaseName() {
        return get("databaseName", "catalog");
    }

    /**
     * Defaults to the current database name, so with no stored old name both getters return the
     * same value.
     */
    public String getOldDatabaseName() {
        return get("oldDatabaseName", getDatabaseName());
    }

    /**
     * The tags kept in the catalog; null means all of them.
     */
    public ArrayList<String> getExifTags() {
        // Only a missing key means all tags, and setExifTags(null) removes the key to return to
        // that state.
        String tags = get("exifTags", null);
        if (tags == null) {
            return null;
        }
        return new ArrayList<String>(Arrays.asList(FileUtil.split(tags, ',')));
    }

    /**
     * Joins with commas, the reverse of the split in getExifTags, so a tag name holding a comma
     * would come back as two names.
     */
    public void setExifTags(ArrayList tags) {
        set("exifTags", tags == null ? null : String.join(",", tags));
    }

    public boolean isFilterEnabled() {
        return Boolean.parseBoolean(get("filterEnabled", "false"));
    }

    public void setFilterEnabled(boolean enabled) {
        set("filterEnabled", String.valueOf(enabled));
    }

    public String getExportPath() {
        return get("exportPath", null);
    }

    public String getLastImportFolder() {
        return get("lastImportFolder", null);
    }

    public String getLastOpenedFolder() {
        return get("lastOpenedFolder", null);
    }

    public String getMode() {
        return get("mode", BelvaBex.defaultMode);
    }

    public boolean isKeywordEditingEnabled() {
        return Boolean.parseBoolean(get("keywordEditing", "true"));
    }

    public boolean isNativeDialogs() {
        return Boolean.parseBoolean(get("nativeDialogs", "false"));
    }

    public static void setBuildDate(String date) {
        getInstance().set("buildDate", date);
    }
}
