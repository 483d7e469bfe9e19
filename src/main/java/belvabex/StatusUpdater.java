/*
 * Runnable that carries a status message, its duration and an animation flag to the event thread,
 * where run hands all three to the bar's applyStatus.
 */
package belvabex;

/**
 * Carries a status message to the event thread.
 */
final class StatusUpdater implements Runnable {

    private StatusBar bar;
    private String status;
    private int howLong;
    private boolean animate;

    StatusUpdater(StatusBar bar, String status, int howLong, boolean animate) {
        this.bar = bar;
        this.status = status;
        this.howLong = howLong;
        this.animate = animate;
    }

    public void run() {
        bar.applyStatus(status, howLong, animate);
    }
}
