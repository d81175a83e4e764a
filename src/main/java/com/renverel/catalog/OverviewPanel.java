/*
 * Swing panel that only sets a BorderLayout on itself when constructed.
 */
package com.renverel.catalog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class OverviewPanel extends JPanel {

   public OverviewPanel(){
      super();
      initLayout();
   }

   public void initLayout() {
      setLayout(new BorderLayout());
   }
}
