package com.renverel.catalog;

import javax.swing.JToolTip;

/**
 * A tool tip that wraps its text at a fixed width.
 */
public class MultiLineToolTip extends JToolTip {
    private int fixedWidth = 0;

    public void setFixedWidth(int width) {
        fixedWidth = width;
    }

    /**
     * The text is laid out as HTML at the fixed width, so it wraps there.
     */
    public void setTipText(String tipText) {
        if (tipText != null && fixedWidth > 0 && !tipText.startsWith("<html>")) {
            tipText = "<html><div style='width:" + fixedWidth + "px'>" + tipText + "</div></html>";
        }
        super.setTipText(tipText);
    }
}
