package com.renverel.catalog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Supports a column-oriented layout for a container.
 */
public class ColumnLayout implements LayoutManager {
    private static final Dimension EMPTY = new Dimension(0, 0);
    /**
     * The sign of the mode selects the order: positive is left to right, negative is right to
     * left, and zero throws.
     */
    private int mode;

    public ColumnLayout(int mode) {
        this.mode = mode;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Layout the components into a column-major form that fills an entire row.
     * This implementation only handles horizontal layouts for now.
     */
    public void layoutContainer(Container parent) {
        Component[] children = parent.getComponents();
        if (children.length == 0)
            return;

        // Get the preferred sized component.  This defines the size of
        // each component within the container.
        Dimension comp = children[0].getPreferredSize();
        // A zero-width first child leaves the layout untouched, which also keeps the column
        // division below from dividing by zero.
        if (comp.width < 1) {
            return;
        }

        // Easier to code with normalized version.
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        Insets insets = parent.getInsets();
        parentWidth -= insets.left + insets.right;
        parentHeight -= insets.top + insets.bottom;

        // Compute the number of columns we can fit in the
        // parent container.
        int count = 1;
        if (comp.width > 0) {
            // Example: an inner width of 700 and 200-pixel children give 3 columns. ewidth is then
            // (700 - 600) / 2 = 50 on each side, centering the group.
            count = (parentWidth / comp.width);
        }

        // Calculate the total spacing within the parent container
        // and then divvy up that space equally between the components.
        int ewidth = (parentWidth - (count * comp.width)) / 2;

        if (mode > 0) {
            // Centered column-major, left-to-right order.
            for (int i = 0; i < children.length; ++i) {
                if (i < count) {
                    children[i].setBounds((insets.left + ewidth) + (i * comp.width), 0, comp.width, parentHeight);
                    children[i].setVisible(true);
                } else {
                    children[i].setVisible(false);
                }
            }
        } else if (mode >= 0) {
            throw new RuntimeException("Not implemented yet");
        } else {
            // Centered column-major, right-to-left order.
            for (int i = 0; i < children.length; ++i) {
                // Mirror the locations so they fill from right to left rather than
                // from left to right -- i.e., the components are already in the order
                // they need but we are just trying to reverse the order in which
                // they are placed across the one row in the container area.
                int index = children.length - i - 1;
                if (i < count) {
                    // With width 700, ewidth 50 and 200-pixel children, the x positions for i = 0,
                    // 1, 2 are 450, 250 and 50.
                    children[index].setBounds((insets.left + parentWidth - ewidth) - ((i + 1) * comp.width), 0, comp.width, parentHeight);
                    children[index].setVisible(true);
                } else {
                    children[index].setVisible(false);
                }
            }
        }
    }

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
        // The preferred width is the child count times the first child's width, e.g. 4 children of
        // 570 give 2280.
        return new Dimension(children.length * comp.width, comp.height);
    }

    public void removeLayoutComponent(Component comp) {
    }
}
