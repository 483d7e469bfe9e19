package belvabex;

/**
 * A file named by its folder and name.
 */
public class FileRef {

    public String directory;
    public String filename;

    /**
     * No equals or hashCode, so two refs to one file are different keys.
     */
    public FileRef(String directory, String filename) {
        this.directory = directory;
        this.filename = filename;
    }
}
