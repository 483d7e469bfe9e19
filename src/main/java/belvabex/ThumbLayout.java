/*
 * Lays out every child as a fixed-size cell in a grid that wraps to the container's width, with a
 * four-pixel gap between cells. columns works out how many cells fit across a width.
 * preferredHeight and layoutContainer both build on columns, so the height reported for a width
 * matches where layoutContainer places the cells. Adding and removing components need no work
 * here, since the layout keeps no per-component state.
 */
package belvabex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Cells of one size in rows that wrap to the container's width.
 */
final class ThumbLayout implements LayoutManager {

    private static final int GAP = 4;
    private int cellWidth;
    private int cellHeight;

    ThumbLayout(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    private int columns(Container parent, int width) {
        Insets insets = parent.getInsets();
        // Adding one GAP to the width lets the last cell go without a trailing gap. For example,
        // an inner width of 260 with 60-pixel cells gives (260+4)/64 = 4 columns. The result is at
        // least one column even when the width is narrower than a cell.
        return Math.max(1, (width - insets.left - insets.right + GAP) / (cellWidth + GAP));
    }

    /**
     * The height the cells need at the given width.
     */
    int preferredHeight(Container parent, int width) {
        Insets insets = parent.getInsets();
        int count = parent.getComponentCount();
        // Ceiling division. With no children there are zero rows, and the max below keeps the
        // height from going negative after the last gap is taken off.
        int rows = (count + columns(parent, width) - 1) / columns(parent, width);
        return insets.top + insets.bottom + Math.max(0, rows * (cellHeight + GAP) - GAP);
    }

    public Dimension preferredLayoutSize(Container parent) {
        // Before the parent has a width, the layout assumes room for four columns.
        int width = parent.getWidth() > 0 ? parent.getWidth() : 4 * (cellWidth + GAP);
        return new Dimension(width, preferredHeight(parent, width));
    }

    public Dimension minimumLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        return new Dimension(cellWidth + insets.left + insets.right, cellHeight + insets.top + insets.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int columns = columns(parent, parent.getWidth());
        for (int i = 0; i < parent.getComponentCount(); i++) {
            int x = insets.left + (i % columns) * (cellWidth + GAP);
            int y = insets.top + (i / columns) * (cellHeight + GAP);
            parent.getComponent(i).setBounds(x, y, cellWidth, cellHeight);
        }
    }
}
