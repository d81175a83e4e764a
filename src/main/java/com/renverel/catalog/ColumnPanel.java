package com.renverel.catalog;

import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Manages a column of spot panels.
 */
public class ColumnPanel extends JPanel {
    /**
     * Replaced by the static initializer below when the class loads.
     */
    public static int COLUMN_SPACER = 1;

    JLabel headerLabel;
    JLabel footerLabel;
    List panels;
    int nextPanelIndex;

    static {
        int property = -1;
        String value = System.getProperty("mpp.catalog.column.spacing");
        if (value != null) {
            try {
                property = Integer.parseInt(value);
            } catch (Exception e) {
                property = -1;
                System.err.println("Error: The MPP-Catalog-Column-Spacing property is not " +
                        "a valid number: " + value);
            }
        }
        // A missing, negative or unparsable spacing falls back to 1 for Sprint and 8 otherwise.
        if (property < 0) {
            if (Catalog.isSprintAltConfig()) {
                property = 1;
            } else {
                property = 8;
            }
        }
        COLUMN_SPACER = property;
    }

    /**
     * Constructor.
     */
    public ColumnPanel(String header, String footer, int spotsPerPage, int columns) {
        super();

        setOpaque(false);

        headerLabel = new JLabel(header);
        footerLabel = new JLabel(footer);

        // One sub-panel per column of the page.
        panels = new ArrayList(columns);
        for (int i = 0; i < columns; ++i) {
            JPanel p = new JPanel();
            p.setOpaque(false);
            // Each column stacks its spots at the size of its first spot, hiding those that do not
            // fit the height.
            p.setLayout(new CatalogLayout(1));
            panels.add(p);
        }
        nextPanelIndex = 0;

        initLayout();
    }

    /**
     * Initializes the layout of the panel and its components.
     */
    public void initLayout() {
        if (Catalog.isSprintAltConfig()) {
            setBorder(new EmptyBorder(0, 0, 0, 1));
            // A single row of equal-width columns separated by COLUMN_SPACER. The two branches
            // differ only in the border.
            setLayout(new GridLayout(1, panels.size(), COLUMN_SPACER, 6));
        } else {
            setBorder(new EmptyBorder(0, 3, 0, 3));
            setLayout(new GridLayout(1, panels.size(), COLUMN_SPACER, 6));
        }

        Font f = footerLabel.getFont();
        // The footer is 3 points smaller than the default label font.
        footerLabel.setFont(f.deriveFont(f.getSize2D() - 3));

        for (int i = 0; i < panels.size(); ++i) {
            add((JPanel) panels.get(i));
        }
    }

    /**
     * Add a spot to this column panel.  The spots are distributed over the
     * columns in turn.
     */
    public void addSpot(SpotPanel spot) {
        ((JPanel) panels.get(nextPanelIndex)).add(spot);
        // Spots rotate across the columns. With 2 columns, spots 0, 2 and 4 go left and 1, 3 and 5
        // go right, so spots fill across before down.
        ++nextPanelIndex;
        nextPanelIndex %= panels.size();
    }

    /**
     * Remove all spots from this column panel so that it is empty.
     */
    public void removeAllSpots() {
        // The next spot starts in the first column again.
        for (int i = 0; i < panels.size(); ++i) {
            ((JPanel) panels.get(i)).removeAll();
        }
        nextPanelIndex = 0;
    }
}
