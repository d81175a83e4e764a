/*
 * Plays the host player for purchase tests: the constructor fills in a title descriptor, stored
 * objects go into an in-memory map, each URL the code asks to open is only recorded, and a flag is
 * set when a transaction completes. The fields are package-private, so a test in the same package
 * can read them after the code under test has run.
 */
package com.renverel.catalog.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The purchase's handler, as the host player would be: a title's descriptor and a data store.
 */
public class TestHost {
    final Properties appProperties = new Properties();
    final Map<String, Object> database = new HashMap<String, Object>();
    final List<String> opened = new ArrayList<String>();
    boolean transactionComplete = false;

    public TestHost(String productIDProperty, String productID) {
        appProperties.setProperty("MIDlet-Name", "Gem Quest");
        appProperties.setProperty("MIDlet-Vendor", "Bright Stone");
        appProperties.setProperty("MIDlet-Version", "1.2");
        appProperties.setProperty("MIDlet-Description", "Swap gems to make rows of three.");
        // This is set after the four fixed attributes, so a productIDProperty equal to one of
        // their keys replaces that attribute's value.
        appProperties.setProperty(productIDProperty, productID);
    }

    public Properties getAppProperties() {return appProperties;}
    public Class getMIDletClass() {return null;}
    /**
     * The URL is only appended to the list, in call order, so a test can check what would have
     * been opened.
     */
    public void openURL(String url) {opened.add(url);}
    public void transactionComplete() {transactionComplete = true;}
    /**
     * Always reports success, and a second put under the same key replaces the earlier value.
     */
    public boolean putObjectInDatabase(String key, Object value) {database.put(key, value); return true;}
    public Object getObjectFromDatabase(String key) {return database.get(key);}
    public void removeObjectFromDatabase(String key) {database.remove(key);}
}
