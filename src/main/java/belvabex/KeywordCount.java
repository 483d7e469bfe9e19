package belvabex;

/**
 * A keyword and the number of images under it; sorts the most images first, then by keyword.
 */
final class KeywordCount implements Comparable {

    final String keyword;
    final int count;

    KeywordCount(String keyword, int count) {
        this.keyword = keyword;
        this.count = count;
    }

    public int compareTo(Object o) {
        KeywordCount other = (KeywordCount) o;
        if (count != other.count) {
            // Reversed operands put the larger count first, so counts sort in descending order.
            return other.count - count;
        }
        // Equal counts fall back to ascending keyword order.
        return keyword.compareTo(other.keyword);
    }
}
