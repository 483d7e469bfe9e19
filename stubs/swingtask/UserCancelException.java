/*
 * Replacement for the swingtask library, which no package registry serves: the exception a task
 * throws once the user has cancelled it.
 */
package swingtask;

public class UserCancelException extends Exception {

    public UserCancelException() {
        super("Cancelled");
    }
}
