package belvabex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws over a shown image or thumbnail.
 */
public interface Painter {

    /**
     * Receives both the source image and the displayed one, together with the drawing properties.
     */
    void paint(Graphics2D g, BufferedImage image, BufferedImage shown, PainterProps props);
}
