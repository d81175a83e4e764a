/*
 * Wraps one catalog item named by a key, loading its properties from a descriptor file found under
 * a category base URL. Getters read standard MIDlet and MPP property names, and sibling resource
 * URLs are built by adding a suffix to the key. Equality and hashing use the key alone. The nested
 * comparators order entries for sorting, and createComparator picks one by sort name.
 */
package com.renverel.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

public class CatalogEntry {
  String key;
  Properties props;
  URL category;
  String searchterms;


  public CatalogEntry() throws IOException {
    this("Untitled", null);
  }


  /**
   * A null key becomes "Untitled". When category is null, props is never created, so only the
   * key-based methods can be used on that entry.
   */
  public CatalogEntry(String key, URL category) throws IOException {
    this.key = key;
    if (this.key == null)
      this.key = "Untitled";

    this.category = category;
    searchterms = null;

    if (this.category != null) {
      props = new Properties();
      // The descriptor is key + ".jad" under the category URL. The stream is closed here, and any
      // IOException reaches the caller.
      try (InputStream descriptor = getDescriptorURL().openStream()) {
        props.load(descriptor);
      }
    }
  }

  public String getKey() {
    return key;
  }


  public String getName() {
    return props.getProperty("MIDlet-Name");
  }


  /**
   * This is always the epoch, so DateComparator finds all entries equal.
   */
  public Date getLastUpdated() {
    return new Date(0);
  }


  public String getVersion() {
    return props.getProperty("MIDlet-Version");
  }


  public String getVendor() {
    return props.getProperty("MIDlet-Vendor");
  }

  public String getDescription() {
    return props.getProperty("MIDlet-Description");
  }

  public String getFullDescription() {
    // prefer the extended MPP description
    String desc = props.getProperty("MPP-Description");
    if (desc == null)
    // fall back to the standard MIDlet description
      desc = props.getProperty("MIDlet-Description");

    return desc;
  }

  public String getSize() {
    return props.getProperty("MIDlet-Jar-Size");
  }


  public String getUserRating() {
    return props.getProperty("MPP-User-Rating");
  }


  public String getDownloadCount() {
    return props.getProperty("MPP-Download-Count");
  }


  public String getPrice() {
    return null;
  }


  public String getRequires() {
    return props.getProperty("MicroEdition-Configuration");
  }


  /**
   * childURL resolves relative to category. For example, key "chess" with a base ending in "apps/"
   * gives "apps/chess.icon", but a base without the trailing slash loses its last path segment.
   */
  public URL getIconURL() {
    return childURL(key + ".icon");
  }


  public URL getThumbnailURL() {
    return childURL(key + ".thumb");
  }


  public URL getScreenshotURL() {
    return childURL(key + ".screen");
  }


  // See if we need to use .advert or .png for the
  // advertisement.  Returns the appropriate URL.
  public URL getAdvertisementURL() {
    if (Catalog.isSprintAltConfig())
      return childURL(key + ".png");
    return childURL(key + ".advert");
  }


  public URL getDescriptorURL() {
    return childURL(key + ".jad");
  }


  /**
   * Name, vendor and description are joined once, with no separator, and cached. A term can
   * therefore match across a field boundary, and a missing field adds the text "null". indexOf is
   * case-sensitive, so the term must already be lower case.
   */
  public boolean matches(String term) {
    if (searchterms == null)
      searchterms = (getName() + getVendor() + getDescription()).toLowerCase();
    return searchterms.indexOf(term) != -1;
  }


  /**
   * Prints the stack trace and returns null when the URL cannot be formed.
   */
  protected URL childURL(String childPath) {
    try {
      return new URL(category, childPath);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }


  public int hashCode() {
    return key.hashCode();
  }


  public boolean equals(Object other) {
    return (other instanceof CatalogEntry) && ((CatalogEntry)other).key.equals(key);
  }


  public String toString() {
    return "[CatalogEntry: " + key + "]";
  }

  /**
   * Only "title" gives a comparator; any other value, including null, returns null.
   */
  public static Comparator createComparator(String sort) {
    if ("title".equals(sort))
      return new NameComparator();

    return null;
  }


  public static class NameComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((CatalogEntry) o1).getName().toLowerCase().compareTo(((CatalogEntry) o2).getName().toLowerCase());
    }
  }
  
  public static class RatingComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      String a = ((CatalogEntry) o1).getUserRating();
      String b = ((CatalogEntry) o2).getUserRating();
      // A null rating sorts before any rating. Ratings compare as strings, so "10" sorts before
      // "9".
      if (a == b) {
        return 0;
      } else if (b == null) {
        return 1;
      } else if (a == null) {
        return -1;
      } else {
        return a.compareTo(b);
      }
    }
  }
  
  public static class DownloadComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Integer a;
      Integer b;
      // A missing or non-numeric count becomes null and sorts first.
      try {
        a = new Integer(((CatalogEntry) o1).getDownloadCount());
      } catch (Throwable t) {
        a = null;
      }
      try {
        b = new Integer(((CatalogEntry) o2).getDownloadCount());
      } catch (Throwable t) {
        b = null;
      }
      if (a == b) {
        return 0;
      } else if (b == null) {
        return 1;
      } else if (a == null) {
        return -1;
      } else {
        return a.compareTo(b);
      }
    }
  }
  
  public static class DateComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((CatalogEntry) o1).getLastUpdated().compareTo(((CatalogEntry)o2).getLastUpdated());
    }
  }
}
