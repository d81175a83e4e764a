/*
 * Parses single RSS item elements with the JDK's DOM parser and checks what RSSItem reads from
 * them, both well-formed and with malformed values.
 */
package com.renverel.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class RSSItemTest {

    /** Feeds name days and months in English, whatever the player's locale. */
    @BeforeClass
    public static void useAGermanLocale() {
        Locale.setDefault(Locale.GERMANY);
    }

    /**
     * The string is parsed as UTF-8 bytes and its root element, the item itself, is handed to
     * RSSItem.
     */
    private static RSSItem parse(String item) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(item.getBytes("UTF-8")));
        return new RSSItem(doc.getDocumentElement());
    }

    @Test
    public void readsEveryFieldWhateverTheCaseOfItsName() throws Exception {
        // Element names vary in case (TITLE, Link, Vendor, CATEGORY) and the title has surrounding
        // spaces, so the asserts show names match ignoring case, text is trimmed, and both
        // category elements are kept in order.
        RSSItem item = parse("<item><TITLE> Castle Siege </TITLE><Link>http://h/c.jad</Link>"
            + "<description>Hold the keep.</description><Vendor>Keepwork</Vendor>"
            + "<category>Strategy</category><CATEGORY>War</CATEGORY>"
            + "<pubDate>Sun, 29 Nov 2026 09:00:00 GMT</pubDate>"
            + "<spotPage><![CDATA[<html><a href=\"internal:x\">x</a></html>]]></spotPage>"
            + "<image url=\"http://h/a.png\" type=\"advert\" width=\"200\" height=\"84\"/></item>");
        assertEquals("Castle Siege", item.getTitle());
        assertEquals("http://h/c.jad", item.getLink().toString());
        assertEquals("Hold the keep.", item.getDescription());
        assertEquals("Keepwork", item.getVendor());
        assertEquals(Arrays.asList("Strategy", "War"), item.getCategories());
        // The date is read in GMT so the 09:00 GMT of pubDate checks as hour 9 whatever the
        // machine's time zone is.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTime(item.getPublishedDate());
        assertEquals(29, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        // The CDATA content of spotPage comes back as raw HTML text, not as parsed elements.
        assertEquals("<html><a href=\"internal:x\">x</a></html>", item.getSpotPage());
        assertEquals("http://h/a.png", item.getImageURL().toString());
        assertEquals("advert", item.getImageType());
        // The image's width and height attributes come back as ints.
        assertEquals(200, item.getImageWidth());
        assertEquals(84, item.getImageHeight());
    }

    @Test
    public void leavesMalformedURLsAndDatesNull() throws Exception {
        // Each malformed value, whether link, pubDate or image url, yields null instead of an
        // exception, so one bad field does not lose the rest of the item.
        RSSItem item = parse("<item><title>T</title><link>not a url</link>"
            + "<pubDate>yesterday</pubDate><image url=\"::\"/></item>");
        assertNull(item.getLink());
        assertNull(item.getPublishedDate());
        assertNull(item.getImageURL());
    }
}
