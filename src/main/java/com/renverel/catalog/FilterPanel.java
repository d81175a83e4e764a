/*
 * Empty panel given a BorderLayout; it adds no components of its own.
 */
package com.renverel.catalog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class FilterPanel extends JPanel
{

    public FilterPanel()
    {
        super();
        initLayout();
    }

    public void initLayout()
    {
        this.setLayout( new BorderLayout() );
    }

}
