package belvabex;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Buttons waiting for a thumbnail; the workers take from the front.
 */
final class ThumbQueue {

    private LinkedList buttons = new LinkedList();

    synchronized void add(ImageButton button) {
        buttons.addLast(button);
        notifyAll();
    }

    synchronized void addAll(Collection more) {
        buttons.addAll(more);
        notifyAll();
    }

    /**
     * No notify: waiting takers time out and find the queue empty.
     */
    synchronized void clear() {
        buttons.clear();
    }

    /**
     * Moves the button to the front, or puts it there.
     */
    synchronized void prioritize(ImageButton button) {
        // Removing first keeps a button from being in the queue twice.
        buttons.remove(button);
        buttons.addFirst(button);
        notifyAll();
    }

    synchronized boolean isEmpty() {
        return buttons.isEmpty();
    }

    /**
     * The first button, or null when none came within the wait.
     */
    synchronized ImageButton take(long millis) throws InterruptedException {
        // A single wait, not a loop: a wakeup that finds the queue empty returns null early, and
        // callers must accept null.
        if (buttons.isEmpty()) {
            wait(millis);
        }
        return buttons.isEmpty() ? null : (ImageButton) buttons.removeFirst();
    }
}
