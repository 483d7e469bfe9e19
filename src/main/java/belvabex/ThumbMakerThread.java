/*
 * Daemon worker loop that takes buttons from the panel's thumbnail queue and loads each thumbnail.
 * It clears the main pane's busy flag whenever the queue is empty. stopWork clears a volatile flag
 * that the loop checks both before and after each take.
 */
package belvabex;

/**
 * A worker that makes thumbnails for the buttons in the panel's queue until it is stopped.
 */
final class ThumbMakerThread extends Thread {

    private ThumbnailPanel panel;
    private volatile boolean working = true;

    ThumbMakerThread(ThumbnailPanel panel, String name, int index) {
        super(name);
        this.panel = panel;
        setDaemon(true);
        // Only the first worker runs at normal priority.
        setPriority(index == 0 ? NORM_PRIORITY : MIN_PRIORITY);
    }

    void stopWork() {
        working = false;
    }

    @Override
    public void run() {
        try {
            while (working) {
                // The take waits at most half a second, so a stop is noticed even while the queue
                // stays empty.
                ImageButton button = panel.thumbQueue.take(500);
                if (!working) {
                    break;
                }
                if (button != null) {
                    panel.loadThumbnail(button);
                }
                if (panel.thumbQueue.isEmpty()) {
                    MainPane.getInstance().setBusy(false);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
