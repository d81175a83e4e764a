/*
 * Builds the strip's layout: BorderLayout gives the category combo whatever width the centre
 * leaves, while the search field keeps its ten-column preferred width at the east edge, with
 * 4-pixel gaps and border.
 */
package com.renverel.catalog;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The strip above the spots: the category choice and the search field.
 */
public class ToolPanel extends JPanel {
    public JComboBox categoryCombo;
    public JTextField searchField;

    public ToolPanel() {
        super(new BorderLayout(4, 0));
        setOpaque(false);
        setBorder(new EmptyBorder(4, 4, 4, 4));

        categoryCombo = new JComboBox();
        searchField = new JTextField(10);

        add(categoryCombo, BorderLayout.CENTER);
        add(searchField, BorderLayout.EAST);
    }
}
