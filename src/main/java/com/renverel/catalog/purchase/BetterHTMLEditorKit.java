/*
 * Gives each kit its own StyleSheet, loaded once at construction with the default.css rules from
 * HTMLEditorKit's resources; the getter and setter read and replace only that per-instance sheet.
 */
package com.renverel.catalog.purchase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class BetterHTMLEditorKit extends HTMLEditorKit {
    private StyleSheet styleSheet = new StyleSheet();

    public BetterHTMLEditorKit() {
        try {
            // A missing or unreadable resource lands in the empty catch and leaves the sheet with
            // no rules.
            InputStream in = HTMLEditorKit.class.getResourceAsStream("default.css");
            Reader r = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"));
            styleSheet.loadRules(r, null);
            r.close();
        } catch(Throwable t) {
        }
    }
    public StyleSheet getStyleSheet() {
        return styleSheet;
    }
    public void setStyleSheet(StyleSheet s) {
        styleSheet = s;
    }
}
