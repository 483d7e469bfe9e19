package belvabex;

import java.awt.image.BufferedImage;

/**
 * Hands a finished thumbnail to its button on the event thread; null clears it.
 */
final class ThumbReadyEvent implements Runnable {

    private ImageButton button;
    private BufferedImage thumb;

    ThumbReadyEvent(ImageButton button, BufferedImage thumb) {
        this.button = button;
        this.thumb = thumb;
    }

    /**
     * The button is only changed here, on the event thread.
     */
    public void run() {
        button.setThumbnail(thumb);
    }
}
