/*
 * Draws one image centered in the panel. calculate sizes it to fit inside the insets, multiplied
 * by scale, or at pixel size when maxScale is set. The image is shifted by an offset clamped so an
 * oversized image never leaves a gap at its edges. Dragging keeps a temporary dragX and dragY,
 * which setDragXOffset and setDragYOffset fold into the saved offset; mouse following sets that
 * offset from the pointer. Resize events start a 100 ms timer, and while it runs paintComponent
 * keeps the previous sizes. An optional Painter draws over the image from PainterProps.
 */
package belvabex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows one image fitted to the panel (scale 1.0); the middle button toggles 1:1, where dragging
 * pans.
 */
public class ImagePanel extends JPanel implements MouseMotionListener {

    /**
     * Created lazily by getInstance as a regular panel, not a slide show.
     */
    private static ImagePanel instance;

    BufferedImage image;
    ImageEntry entry;
    double scale = 1.0;
    boolean maxScale;
    int scaledWidth;
    int scaledHeight;
    Dimension compSize = new Dimension();
    /**
     * Where the image was painted last; updated on each paint.
     */
    Rectangle imageBounds = new Rectangle();
    Insets myInsets = new Insets(0, 0, 0, 0);
    boolean dragging;
    long lastResize;
    Timer timer;
    boolean slideShow;
    private boolean allowFollowMouse;
    private Painter painter;
    private Point dragStart;
    private int dragX;
    private int dragY;
    private int xOffset;
    private int yOffset;

    public ImagePanel(boolean slideShow, boolean allowFollowMouse) {
        this.slideShow = slideShow;
        this.allowFollowMouse = allowFollowMouse;
        if (slideShow) {
            setBackground(Color.black);
        }
        timer = new Timer(100, new ResizeTimerListener(this));
        addMouseListener(new ImagePanelMouseListener(this, !BelvaBex.isWindows()));
        addMouseMotionListener(this);
        addComponentListener(new ResizeListener());
    }

    public static synchronized ImagePanel getInstance() {
        if (instance == null) {
            instance = new ImagePanel(false, false);
        }
        return instance;
    }

    /**
     * Shows the image of the entry; a null image clears the panel.
     */
    public void showImage(BufferedImage img, boolean resetScale, boolean resetOffsets, ImageEntry entry, boolean repaint) {
        image = img;
        this.entry = entry;
        // Resetting the scale also leaves 1:1 mode.
        if (resetScale) {
            scale = 1.0;
            maxScale = false;
        }
        if (resetOffsets) {
            xOffset = 0;
            yOffset = 0;
            dragX = 0;
            dragY = 0;
        }
        calculate();
        if (repaint) {
            repaint();
        }
    }

    /**
     * The size that fits the panel, times the scale; the image's own size at 1:1.
     */
    void calculate() {
        compSize = getSize();
        if (image == null) {
            return;
        }
        if (maxScale) {
            scaledWidth = image.getWidth();
            scaledHeight = image.getHeight();
            return;
        }
        Insets insets = getInsets(myInsets);
        int ww = compSize.width - insets.left - insets.right;
        int wh = compSize.height - insets.top - insets.bottom;
        double ar = (double) image.getWidth() / image.getHeight();
        // Fits the width first, then the height: a 4000x3000 image in an 800x600 area has a ratio
        // of 1.333 and gets 800x600, which becomes 1000x750 at scale 1.25.
        scaledWidth = ww;
        scaledHeight = (int) (ww / ar);
        if (scaledHeight > wh) {
            scaledHeight = wh;
            scaledWidth = (int) (wh * ar);
        }
        // small images are not enlarged
        if (scaledWidth > image.getWidth()) {
            // A 200x100 image in 800x600 first fits to 800x400, then falls back to 200x100.
            scaledWidth = image.getWidth();
            scaledHeight = image.getHeight();
        }
        scaledWidth = Math.max(1, (int) (scaledWidth * scale));
        scaledHeight = Math.max(1, (int) (scaledHeight * scale));
    }

    /**
     * One zoom step up.
     */
    void increaseScale() {
        // Steps run 1.0, 1.25, 1.5; the next calculate applies the new scale.
        scale += 0.25;
    }

    void setDragXOffset() {
        // Folds the finished drag into the saved offset, clamped as in painting, and clears it so
        // it is not added twice.
        xOffset = clamp(xOffset + dragX, scaledWidth - compSize.width);
        dragX = 0;
    }

    void setDragYOffset() {
        yOffset = clamp(yOffset + dragY, scaledHeight - compSize.height);
        dragY = 0;
    }

    private static int clamp(int offset, int overflow) {
        // The offset may move the image at most half its overflow each way: 1000 wide in 800
        // allows -100 to 100, and an image no larger than the panel allows only 0.
        int limit = Math.max(0, overflow / 2);
        return Math.max(-limit, Math.min(limit, offset));
    }

    public Painter getPainter() {
        return painter;
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        // While the resize timer runs, the old sizes are kept; at 1:1 with an unchanged size
        // nothing needs recalculating.
        if ((!getSize().equals(compSize) || !maxScale) && !timer.isRunning()) {
            calculate();
        }
        // For 1000 in 800, centering gives -100, and the clamped offset moves the image between
        // -200 and 0, so neither edge pulls inside the panel.
        int x = (compSize.width - scaledWidth) / 2 + clamp(xOffset + dragX, scaledWidth - compSize.width);
        int y = (compSize.height - scaledHeight) / 2 + clamp(yOffset + dragY, scaledHeight - compSize.height);
        imageBounds = new Rectangle(x, y, scaledWidth, scaledHeight);
        // A copy of the Graphics keeps the interpolation hint out of other painting and is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, x, y, scaledWidth, scaledHeight, null);
        if (painter != null) {
            PainterProps props = new PainterProps();
            props.init(x, y, scaledWidth, scaledHeight, slideShow, maxScale, dragging, allowFollowMouse,
                    entry == null ? null : entry.fileName, entry == null ? null : entry.directory);
            painter.paint(g2, image, image, props);
        }
        g2.dispose();
    }

    public void mouseDragged(MouseEvent e) {
        // Dragging does nothing when the whole image fits.
        if (image == null || (scaledWidth <= compSize.width && scaledHeight <= compSize.height)) {
            return;
        }
        if (!dragging) {
            // The first drag event fixes the start point, and later ones measure from it until
            // dragging is cleared.
            dragging = true;
            dragStart = e.getPoint();
        }
        dragX = e.getX() - dragStart.x;
        dragY = e.getY() - dragStart.y;
        repaint();
    }

    /**
     * With mouse following on, an image larger than the panel moves so the pointer's side shows.
     */
    public void mouseMoved(MouseEvent e) {
        if (allowFollowMouse && image != null && compSize.width > 0 && compSize.height > 0) {
            // With the pointer at the left edge of an 800-wide panel and 1000 scaled, this gives
            // 200 * 400 / 800 = 100, the clamp limit, so the left edge shows; the right edge gives
            // -100. Multiplying before dividing keeps integer precision.
            xOffset = (scaledWidth - compSize.width) * (compSize.width / 2 - e.getX()) / compSize.width;
            yOffset = (scaledHeight - compSize.height) * (compSize.height / 2 - e.getY()) / compSize.height;
            repaint();
        }
    }

    /**
     * Notes the time of each resize and lets the timer recalculate once resizing stops.
     */
    final class ResizeListener extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            lastResize = System.currentTimeMillis();
            // Each event updates lastResize, and the timer starts only when it is not already
            // running.
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }

    /**
     * Reads the shown image's metadata again into the EXIF pane.
     */
    final class TagAction extends AbstractAction {

        TagAction() {
            super("Refresh Tags");
        }

        public void actionPerformed(ActionEvent e) {
            if (entry == null) {
                return;
            }
            try {
                // Clearing the shown entry first keeps setMetadata's same-entry check from
                // skipping the reload.
                ExifPane.getInstance().setImageEntry(null);
                // ExifTool runs on the calling thread, which waits until its output ends.
                ExifPane.getInstance().setMetadata(
                        FileUtil.readMetadata(new File(entry.directory, entry.fileName)), entry);
            } catch (IOException ex) {
                FileUtil.showError(ex, null);
            }
        }
    }
}
