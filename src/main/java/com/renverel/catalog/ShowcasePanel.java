package com.renverel.catalog;

import javax.swing.JPanel;

/**
 * Holds one ColumnPanel a page, side by side from left to right, so that each page stands at its
 * own x position for the catalog's page scrolling.
 */
public class ShowcasePanel extends JPanel {

    public ShowcasePanel() {
        super(new ColumnLayout(1));
        setOpaque(false);
    }
}
