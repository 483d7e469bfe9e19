package belvabex;

/**
 * One catalog data row waiting to be written.
 */
final class TagValue {

    /**
     * Ids of the file and tag rows the value belongs to.
     */
    final int fileId;
    final int tagId;
    final String value;

    TagValue(int fileId, int tagId, String value) {
        this.fileId = fileId;
        this.tagId = tagId;
        this.value = value;
    }
}
