/*
 * Parses an RSS DOM document into a feed title, description, publication date and an ordered list
 * of RSSItem objects, and lets items from other feeds be merged in. The constructor does all the
 * parsing. items and itemTitles are kept in step, so addItems can skip any item whose title is
 * already present. The cached flag is only stored for callers.
 */
package com.renverel.catalog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The container for an RSS feed.
 */
public class RSSFeed {
	/**
	 * Tried in this order: a numeric zone such as "+0000", then a zone name such as "GMT". Day and
	 * month names are English, whatever the default locale.
	 */
	public static final DateFormat HTTP_DATE_FORMAT_1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	public static final DateFormat HTTP_DATE_FORMAT_2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
	private String       title;
	private String       description;
	private Date         publishedDate;
	private List         items = new LinkedList();
	/**
	 * Item titles kept parallel to items, which addItems checks to detect duplicates.
	 */
	private List         itemTitles = new LinkedList();
	// Indicates whether this is a cached feed or not
	private boolean      cached = false;
	
	public RSSFeed(Document document) {
		parseDocument(document);
	}
	
	public boolean isCached() {return cached;}
	public void setCached(boolean val) {cached = val;}
	
	public String getTitle() {return title;}
	public String getDescription() {return description;}
	public Date getPublishedDate() {return publishedDate;}
	public List getItems() {return items;}
	
	/**
	 * Merging goes by title: with A and B here and B and C in the other feed, only C is added,
	 * after the existing items. Duplicates within one parsed document are all kept.
	 */
	public void addItems(RSSFeed feed) {
        List newItems = feed.getItems();
        for (Iterator i = newItems.iterator(); i.hasNext();) {
        	RSSItem item = (RSSItem) i.next();
        	// Make sure there is only one
        	if (itemTitles.contains(item.getTitle()) == false) {
        		items.add(item);
        		itemTitles.add(item.getTitle());
        	}
        }
	}
    
    private void parseDocument(Document document) {
        Element rootElem = document.getDocumentElement();
        
        // Find the children of "channel"
        Node channel = null;
        NodeList childNodes = rootElem.getChildNodes();
        // Only the first child named channel, in any letter case, is used.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if ("channel".equalsIgnoreCase(node.getNodeName())) {
            	channel = node;
            	break;
            }
        }
        
        // Now parse the elements inside "channel"
        NodeList channelChildren = channel.getChildNodes();
        for (int i = 0; i < channelChildren.getLength(); i++) {
            Node node = channelChildren.item(i);
            
            String value = null;
            String nodeName = node.getNodeName();
            
            // A value is read only from an element with exactly one child, normally its text;
            // empty elements or those with nested markup give null, and whitespace text nodes
            // between elements match none of the names below.
            if (node.getChildNodes().getLength() == 1) {
            	value = node.getChildNodes().item(0).getNodeValue();
            	if (value != null) {value = value.trim();}
            }

            // A repeated title or description element overwrites the earlier one.
            if ("title".equalsIgnoreCase(nodeName)) {
            	title = value;
            } else if ("description".equalsIgnoreCase(nodeName)) {
            	description = value;
            } else if ("pubDate".equalsIgnoreCase(nodeName) && value != null) {
                // If neither format parses the date, publishedDate is null, as it stays for an
                // empty pubDate.
                try {
					publishedDate = HTTP_DATE_FORMAT_1.parse(value);
				} catch (ParseException e) {
					try {
						publishedDate = HTTP_DATE_FORMAT_2.parse(value);
					} catch (ParseException e1) {
						System.err.println("ERROR: The lastBuildDate from the RSS feed is invalid: " + value);
						publishedDate = null;                    	
					}
				}
            } else if ("item".equalsIgnoreCase(nodeName)) {
            	// RSSItem parses the item element itself, so the value read above is not used for
            	// items.
            	RSSItem item = new RSSItem(node);
            	items.add(item);
            	itemTitles.add(item.getTitle());
            }
        }
    }
    
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("RSS Feed\n");
    	buf.append("   Title: " + title + "\n");
    	buf.append("   Description: " + description + "\n");
    	buf.append("   Published Date: " + publishedDate + "\n");
    	// Each item's own toString follows the header lines, with no separator added.
    	for (Iterator i = items.iterator(); i.hasNext();) {
    		buf.append(i.next());
    	}
    	return buf.toString();
    }
}
