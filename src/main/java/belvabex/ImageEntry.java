/*
 * Keeps an image's location and the flags a folder scan sets. Two entries are equal when folder
 * and file name match, and hashCode joins the same two fields, so hashed collections agree with
 * equals.
 */
package belvabex;

/**
 * User object of an image node: where the file is and what the folder scan learned about it.
 */
public class ImageEntry {

    public String fileName;
    public String directory;
    public String format;
    /**
     * "-" means no rotation in FileUtil's orientation handling.
     */
    public String orientation = "-";
    public boolean hasJpgFromRaw;
    public boolean hasPreview;
    public boolean hasThumbnail;
    public boolean hasPicture;
    public boolean skipThumbCache;

    public ImageEntry(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageEntry)) {
            return false;
        }
        ImageEntry other = (ImageEntry) o;
        return directory.equals(other.directory) && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return (directory + "/" + fileName).hashCode();
    }

    @Override
    public String toString() {
        // Tree nodes display their user object's toString, so the tree shows the file name.
        return fileName;
    }
}
