package com.renverel.catalog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Supports a column-oriented layout for the showcase.
 */
public class CatalogLayout implements LayoutManager {
    /**
     * Extra vertical gap per row, used only in the Sprint configuration. Row i is pushed down by
     * 10 * i pixels, so with 60-pixel children row 3 starts at 3 * 60 + 30 = 210.
     */
    public static final int ROW_SPACER = 10;
    private static final Dimension EMPTY = new Dimension(0, 0);
    private int cols;

    public CatalogLayout(int cols) {
        this.cols = cols;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Layout the components in column-major form.
     */
    public void layoutContainer(Container parent) {
        Component[] children = parent.getComponents();
        if (children.length == 0)
            return;

        // First, get the size of the preferred component.  This
        // will be used for the other ones.
        Dimension comp = children[0].getPreferredSize();
        // Every child is given the first child's preferred size. Children fill a column's rows,
        // then the next column's; those beyond the columns that fit are hidden rather than
        // squeezed in.
        if (cols > 0) {
            // Compute the number of rows we can fit in the
            // parent container.
            int rows = (parent.getHeight() / comp.height);

            // Place the components.
            for (int i = 0; i < children.length; ++i) {
                int rowSpacer = 0;
                if (Catalog.isSprintAltConfig() && rows > 0) {
                    rowSpacer = ROW_SPACER * (i % rows);
                }
                if (i < rows * cols) {
                    children[i].setBounds((i / rows) * comp.width, ((i % rows) * comp.height) + rowSpacer, comp.width, comp.height);
                    children[i].setVisible(true);
                } else {
                    children[i].setVisible(false);
                }
            }
        } else {
            // Single column.
            if (parent.getWidth() >= comp.width && parent.getHeight() >= comp.height) {
                // The height is rounded down to a whole multiple of the child height. For example,
                // a 250-pixel parent with 60-pixel children gives 240.
                children[0].setBounds(0, 0, comp.width, (parent.getHeight() / comp.height) * comp.height);
                children[0].setVisible(true);
            } else {
                children[0].setVisible(false);
            }

            // Make sure all the others are not visible.
            for (int i = 1; i < children.length; ++i) {
                children[i].setVisible(false);
            }
        }
    }

    /**
     * Always zero, so an enclosing layout may shrink this container to nothing.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return EMPTY;
    }

    public Dimension preferredLayoutSize(Container parent) {
        Component[] children = parent.getComponents();
        if (children.length == 0)
            return EMPTY;

        // FIXME: if we have different sized components this will be
        // wrong.
        Dimension comp = children[0].getPreferredSize();
        int rows;
        if (cols < 1) {
            // With no positive column count, the preferred size is just the first child's
            // preferred size.
            return comp;
        } else {
            // The row count comes from the parent's current height, not from the number of
            // children.
            rows = (parent.getHeight() / comp.height);
            return new Dimension(cols * comp.width, rows * comp.height);
        }
    }

    public void removeLayoutComponent(Component comp) {
    }
}
