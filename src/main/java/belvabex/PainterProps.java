/*
 * Holds the position, size and display flags that a Painter receives, along with the file being
 * drawn. The fields are public and mutable, and init overwrites all ten in one call.
 */
package belvabex;

/**
 * What a Painter is told about the image it draws on.
 */
public class PainterProps {

    public int x;
    public int y;
    public int width;
    public int height;
    public boolean slideShow;
    public boolean fullSize;
    public boolean dragging;
    public boolean followMouse;
    public String fileName;
    public String directory;

    public void init(int x, int y, int width, int height, boolean slideShow, boolean fullSize,
            boolean dragging, boolean followMouse, String fileName, String directory) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.slideShow = slideShow;
        this.fullSize = fullSize;
        this.dragging = dragging;
        this.followMouse = followMouse;
        this.fileName = fileName;
        this.directory = directory;
    }
}
