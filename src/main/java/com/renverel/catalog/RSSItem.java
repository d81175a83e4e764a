/*
 * Turns one RSS item node into a catalog title in a single pass of the constructor over the node's
 * direct children, matching each child's name against the known elements and converting its text
 * through toURL, parseDate or toInt. Unknown children are ignored, and a field whose element is
 * absent or unreadable keeps its default: null, an empty category list or a size of -1. Conversion
 * errors are printed and never thrown.
 */
package com.renverel.catalog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One item of an RSS feed: a title of the catalog. Element names are matched in any case, and an
 * element's value is its trimmed text when it has a single child, as RSSFeed reads the channel.
 */
public class RSSItem {
    private String title;
    private URL link;
    private String description;
    private String vendor;
    private List categories = new LinkedList();
    private Date publishedDate;
    private String spotPage;
    private URL imageURL;
    private String imageType;
    /**
     * -1 stands for an unknown size: no image element, or a width or height that is not a whole
     * number.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    public RSSItem(Node item) {
        NodeList children = item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            String nodeName = node.getNodeName();

            String value = null;
            // Only an element with exactly one child has a value: <title>Chess</title> yields
            // "Chess", while an empty element, or one whose text is split among several nodes,
            // yields null.
            if (node.getChildNodes().getLength() == 1) {
                // The single child's node value is its text for a text or CDATA node; for a child
                // element it is null.
                value = node.getChildNodes().item(0).getNodeValue();
                if (value != null) {value = value.trim();}
            }

            if ("title".equalsIgnoreCase(nodeName)) {
                title = value;
            } else if ("link".equalsIgnoreCase(nodeName)) {
                link = toURL(value);
            } else if ("description".equalsIgnoreCase(nodeName)) {
                description = value;
            } else if ("vendor".equalsIgnoreCase(nodeName)) {
                vendor = value;
            } else if ("category".equalsIgnoreCase(nodeName)) {
                // Repeated category elements each add one entry, duplicates included; one with no
                // value adds nothing.
                if (value != null) {categories.add(value);}
            } else if ("pubDate".equalsIgnoreCase(nodeName)) {
                publishedDate = parseDate(value);
            } else if ("spotPage".equalsIgnoreCase(nodeName)) {
                spotPage = value;
            } else if ("image".equalsIgnoreCase(nodeName) && node instanceof Element) {
                Element image = (Element) node;
                imageURL = toURL(image.getAttribute("url"));
                imageType = image.getAttribute("type");
                imageWidth = toInt(image.getAttribute("width"));
                imageHeight = toInt(image.getAttribute("height"));
            }
        }
    }

    private static URL toURL(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            // Trimmed again because attribute values reach here untrimmed.
            return new URL(value.trim());
        } catch (MalformedURLException e) {
            System.err.println("ERROR: An RSS item holds an invalid URL: " + value);
            return null;
        }
    }

    private static int toInt(String value) {
        try {
            // An empty or non-numeric string throws and becomes -1; " 64 " becomes 64.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The two HTTP date formats of RSSFeed are tried in turn; a date neither reads is null.
     */
    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return RSSFeed.HTTP_DATE_FORMAT_1.parse(value);
        } catch (ParseException e) {
            try {
                return RSSFeed.HTTP_DATE_FORMAT_2.parse(value);
            } catch (ParseException e1) {
                System.err.println("ERROR: The pubDate of an RSS item is invalid: " + value);
                return null;
            }
        }
    }

    public String getTitle() {return title;}
    public URL getLink() {return link;}
    public String getDescription() {return description;}
    public String getVendor() {return vendor;}
    public List getCategories() {return categories;}
    public Date getPublishedDate() {return publishedDate;}
    public String getSpotPage() {return spotPage;}
    public URL getImageURL() {return imageURL;}
    public String getImageType() {return imageType;}
    public int getImageWidth() {return imageWidth;}
    public int getImageHeight() {return imageHeight;}

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("   Item: " + title + "\n");
        buf.append("      Link: " + link + "\n");
        buf.append("      Vendor: " + vendor + "\n");
        buf.append("      Categories: " + categories + "\n");
        buf.append("      Published Date: " + publishedDate + "\n");
        buf.append("      Image: " + imageURL + " (" + imageType + ")\n");
        return buf.toString();
    }
}
