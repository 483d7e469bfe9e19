package belvabex;

/**
 * A script command shown in the image popups; runs on the chosen files.
 */
public interface Command {

    /**
     * Varargs, so a call with no files passes an empty array, never null.
     */
    void execute(SN... files);
}
