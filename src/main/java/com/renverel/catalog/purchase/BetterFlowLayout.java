/*
 * Keeps the components of a flow row equally wide when asked: before each size query and each
 * layout it resets, measures and widens every component, then leaves their placement to
 * FlowLayout.
 */
package com.renverel.catalog.purchase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

/**
 * A FlowLayout that can give every component the width of the widest.
 */
public class BetterFlowLayout extends FlowLayout {
    private boolean widthUniform = false;

    public BetterFlowLayout(int align) {
        super(align);
    }

    public void setWidthUniform(boolean value) {
        widthUniform = value;
    }

    /**
     * Sets each component's preferred width to that of the widest, measured afresh each time.
     */
    private void makeWidthUniform(Container target) {
        if (!widthUniform) {
            return;
        }
        Component[] components = target.getComponents();
        int widest = 0;
        for (int i = 0; i < components.length; i++) {
            // The preferred size is reset first so the measure is the component's own width, not
            // the one set on an earlier pass; without it, widths could only grow.
            components[i].setPreferredSize(null);
            widest = Math.max(widest, components[i].getPreferredSize().width);
        }
        for (int i = 0; i < components.length; i++) {
            // Only the width changes: buttons 60 and 90 pixels wide both become 90, each keeping
            // its own height.
            components[i].setPreferredSize(new Dimension(widest, components[i].getPreferredSize().height));
        }
    }

    public Dimension preferredLayoutSize(Container target) {
        makeWidthUniform(target);
        return super.preferredLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container target) {
        makeWidthUniform(target);
        return super.minimumLayoutSize(target);
    }

    public void layoutContainer(Container target) {
        makeWidthUniform(target);
        super.layoutContainer(target);
    }
}
