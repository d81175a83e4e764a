package com.renverel.catalog;

import com.sixlegs.image.png.PngImage;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Catalog holds the titles available to the player, grouped by category.
 * The entries are loaded from the RSS feed(s) named by the "mpp.catalog.rss.feed"
 * system property or the PowerPlayer resource bundle, or, if no feed is configured,
 * from the registry file /content/AALL.txt. In this registry file, each line starts
 * with the descriptor of a title, followed by the tab-separated names of the
 * categories that the title belongs to. Every entry is also listed under the
 * root category.
 * 
 * Catalog is a model; to operate on the model, see CatalogController.
 */

public class Catalog  {
    
    private static final String ROOT = "/content/";
    private static final String  REGISTRY = "AALL";
    private static String CATALOG_RSS_URL = null;
    
    public static String ALL;
    public static String COVER_PAGE_CHOICE;

    static {
        // A missing bundle or key throws, and the null fallback then selects the AALL.txt
        // registry.
        try {
            if( System.getProperty("mpp.catalog.rss.feed") != null ) {
                CATALOG_RSS_URL = System.getProperty("mpp.catalog.rss.feed");
            }
            else {
                CATALOG_RSS_URL = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault()).getString("catalogRSSFeedURL");
            }
        }
        catch( Exception e ) {
            CATALOG_RSS_URL = null;
        }
        
        ALL = "All Titles";      
        // ALL is fixed when the class loads. Setting the skin property later does not change the
        // root category name.
        if( isEaAltConfig() ) {
            ALL = "All Games A-Z"; 
        }
        
        COVER_PAGE_CHOICE = "Welcome";
    }
    /** The singleton instance */
    private static Catalog instance;

    public Catalog()  {
        this(Catalog.class.getResource(ROOT));
    }

    public Catalog(Boolean background) {
    	this(Catalog.class.getResource(ROOT));
    	if(background != null){
    		useBackground = background;
    	}
    }

    public Catalog(URL baseURL)  {
        this.baseURL = baseURL;
        categoryToList = new LinkedHashMap();
        
        // loading is set before the thread starts, so isLoading is true as soon as the constructor
        // returns.
        if( CATALOG_RSS_URL != null ) {
            // Parsing the catalog from the RSS feed or cache can take several
            // seconds, so we will perform this activity in a background thread.
            loading = true;  
            // The constructor returns before the feed is read. The controller is notified on the
            // event thread once entries are in place.
            new Thread(){
                public void run() {
                    parseEntriesFromRSSFeed(); 
                }
            }.start();    
        }
        else {
            parseEntries();
        }
        
        instance = this;
        // This runs inside the delegated constructor, so Catalog(Boolean) overrides it afterwards.
        // Every other constructor leaves backgrounds on.
        this.useBackground = true;

    }

    /**
     * This is a linear scan of the root category. A null key throws NullPointerException when any
     * entries exist.
     */
    public URL getURLForKey(String key){
        CatalogEntry[] allEntries = this.getAllEntries();
        for (int i = 0; i < allEntries.length; i++) {
            CatalogEntry catalogEntry = allEntries[i];
            if(key.equals(catalogEntry.getKey())){
                return catalogEntry.getDescriptorURL();
            }
        }
        return null;
    }
    
    /**
     * @return the content URL for this catalog
     */
    public URL getRootURL() {
        return baseURL;
    }

    private URL getRegistry() {        
    	try {
            if( CATALOG_RSS_URL != null ) {
                return new URL(CATALOG_RSS_URL);
            }
            else {
                // ROOT ends with "/", so ".../content/" resolves to ".../content/AALL.txt".
                return new URL(getRootURL(), REGISTRY + ".txt");
            }
    	} 
    	catch (MalformedURLException e) {
    		System.err.println("Could not obtain registry from: " + getRootURL());
    		return null;
    	}
    }
    
    public String getRootCategory() {
        return ALL;
    }
    
    /**
     * The LinkedHashMap keeps categories in the order they were first added.
     */
    public synchronized String[] getAllCategories() {
        return (String[]) categoryToList.keySet().toArray(new String[0]);
    }

    public CatalogEntry[] getAllEntries() {
        return getEntriesForCategory(getRootCategory(), null);
    }
    
    public synchronized CatalogEntry[] getEntriesForCategory(String category, String sortKey) {
        // An unknown category gives an empty array, never null.
        if( !categoryToList.containsKey(category) ) {
            return new CatalogEntry[0];
        }

        List list = (List)categoryToList.get(category);
        
        if( sortKey != null ) {
            Comparator comp = CatalogEntry.createComparator(sortKey);
            if( comp != null ) {
                // Sorting reorders the stored list in place, so later calls without a sort key
                // return entries in the last sorted order.
                Collections.sort(list, comp);
            }
        }

        // The caller gets a new array. Changing it does not alter the catalog.
        return (CatalogEntry[]) list.toArray(new CatalogEntry[0]);
    }

    private Map categoryToList;
    private URL baseURL;
    private boolean useBackground;
    
    /**
     * @return a URL for the background image for the given category, or null if none.
     * FIXME: All category backgrounds are rooted from AALL, and therefore ignore their own name
     */
    public URL getBackgroundForCategory(String category) {
    	if(!useBackground) {
    		return null;
    	}
    	
    	// Every category resolves to the same "AALL.background" file under the root URL.
    	try {
    		// attempt to use the custom background
    		return new URL(getRootURL(), REGISTRY + ".background");
    	} catch (MalformedURLException e) {
    		System.err.println("INFO Catalog.getBackgroundForCategory: No background defined for catalog.");
    		return null;
    	}
    }
    
    private synchronized void addEntryForCategory(CatalogEntry entry, String category) {
        List l = (List) categoryToList.get(category);
        if (l == null)  {
            l = new LinkedList();
            categoryToList.put(category, l);
        }
        // Duplicates are not checked. A category repeated on one registry line lists the entry
        // twice.
        l.add(entry);
    }
    
    private int fetchAttempt;
    /** 
     * Fetches the catalog's RSS feeds, using the cached copy of a feed when it is
     * up to date, and merges the items of all feeds into the first one.
     * @return the combined feed, or null if no feed could be read. 
     */
    private RSSFeed fetchFeed() {
        // Several feeds may be given, separated by commas. Each URL is trimmed before use.
        String[] urls = CATALOG_RSS_URL.split(",");
        List feeds = new LinkedList();
        
        
        // Get the list of RSS items from each of the specified feeds.
        for( int i = 0; i < urls.length; i++ ) {
            
            try {
                URL url = new URL(urls[i].trim());
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs of the downloaded feed
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder parser = factory.newDocumentBuilder();
                URLConnection urlConnection = url.openConnection();
                urlConnection.addRequestProperty("User-Agent", NetworkUtility.getUserAgent(true)); 
                urlConnection.setDoInput( true );
                urlConnection.setDoOutput( false );
                // The connect and read timeouts are 4 s and 8 s. They are skipped only when the
                // version string starts with "1.4".
                if( !System.getProperty("java.version").startsWith("1.4") ) {
                    // NOTE: This update will only take effect if this is running on Java 1.5 or above.
                    urlConnection.setConnectTimeout(4 * 1000);
                    urlConnection.setReadTimeout(8 * 1000);       
                }
                
                // The name is built from host and path, so the query string is left out. For
                // example, host "h" and path "/feeds/rss.xml" give "h-feeds-rss.xml".
                String cacheFileName = makeFileFriendly(url.getHost() + url.getPath());
                Date cachedLastModified = fetchCacheDataLastModifiedDate(cacheFileName);
                // Reading a header connects, so the request is made even when the cached copy ends
                // up being used.
                Date lastModified = getLastModifiedDate(urlConnection);
                
                if( cachedLastModified != null ) {
                    // there is some caching of the catalog information, make sure that it is up to date
                    if( lastModified == null || !lastModified.after(cachedLastModified) ) {
                        byte[] cachedData = null;
                        cachedData = fetchCacheData(cacheFileName);
                        if( cachedData != null ) {
                            // no need to load the catalog from the new URL, the cached catalog is up to date
                            Document doc = parser.parse( new ByteArrayInputStream(cachedData) );
                            RSSFeed rssFeed = new RSSFeed(doc);
                            rssFeed.setCached(true);
                            feeds.add(rssFeed);
                            continue;  //This line will take us to the next catalogFeed.
                        }
                    }
                }

                // either the info is not cached or the cached info is out of date:
                InputStream is = urlConnection.getInputStream();

                // reads in the data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte buffer[] = new byte[4096];
                int count;
                while( (count=is.read(buffer, 0, 4096)) != -1 ) {
                    baos.write(buffer, 0, count);
                }
                is.close();
                byte[] data = baos.toByteArray();
                
                // update the cache
                cacheData(data, cacheFileName, lastModified);
                
                // create the RSSFeed object from the data.
                Document doc = parser.parse( new ByteArrayInputStream(data) );
                feeds.add( new RSSFeed(doc) );
            }
            catch( MalformedURLException e ) {
                System.err.println("ERROR: The URL for the RSS feed is invalid: " + urls[i]);
                // An invalid URL aborts the whole fetch, and the remaining feeds are not tried.
                // parseEntriesFromRSSFeed catches the exception through its catch of Exception.
                throw new IllegalArgumentException("The URL \"" + urls[i] + "\" for the RSS feed is an invalid URL: " + e);
            }
            catch( SocketTimeoutException e ) {
                System.err.println("The connection to read the catalog RSS feed timed out.");
                
                Container topAncestor = null;
                if( catalogController != null ) {
                    topAncestor = catalogController.panel.getTopLevelAncestor();
                }

                if( fetchAttempt == 1 ) {
                    //Show a dialog box with a "yes/no" choice that lets the
                    // user retry getting the catalog feed.
                    int result = JOptionPane.showConfirmDialog(
                            topAncestor,
                            "Failed to load the current catalog. Would you like to try again?",
                            "Catalog Load Failed",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (result == JOptionPane.YES_OPTION) {
                        fetchAttempt++;
                        // This retry increments fetchAttempt, so a second timeout shows the error
                        // dialog instead of asking again. It fetches every feed anew, so its result
                        // is the catalog's.
                        return fetchFeed();
                    }
                } 
                else {
                    //Failed to download the catalog twice, showMessageDialog().
                    JOptionPane.showMessageDialog(
                            topAncestor,
                            "Failed to load the current catalog.  There might be a problem with\nyour internet connection or your proxy server may be blocking\nthe catalog link: " + urls[i].trim() + ".",
                            "Catalog Load Failed",
                            JOptionPane.ERROR_MESSAGE);            
                }
            }
            catch( IOException | SAXException e ) {
                System.err.println("ERROR: Unable to read RSS feed: " + urls[i]);
            }
            catch( ParserConfigurationException e ) {
                System.err.println("ERROR: Catalog RSS Handler - Could not create an XML document builder.");
                e.printStackTrace();
            }
            
        }
        
        if( feeds.isEmpty() ) {
            return null;
        }
        else if( feeds.size() == 1 ) {
            return (RSSFeed)feeds.get(0);
        }
        else {
            // Items of the later feeds are appended to the first feed, which is then returned as
            // the combined feed.
            RSSFeed finalFeed = (RSSFeed)feeds.get(0);
            for( int i = 1; i < feeds.size(); i++ ) {
                finalFeed.addItems( (RSSFeed)feeds.get(i) );
            }
            return finalFeed;
        }
    }
    
    /**
     * Converts a string to a string that may be used within a filename.
     * 
     * @param s String to be converted to a file friendly string.
     * @return a file friendly string based upon the given string.
     */
    private String makeFileFriendly(String s) {
        // Only '/' and '&' are replaced. For example, "h/a&b" becomes "h-a-b".
        return s.replaceAll("/", "-").replaceAll("\\&", "-");
    }
    
    /**
     * Reads the Last-Modified header of the given connection.
     * 
     * @param conn the connection to the catalog content
     * @return the last modified date, the current time if it cannot be determined,
     *         or null if the connection returned no headers at all
     */
    private static Date getLastModifiedDate(URLConnection conn) {
        Date lastMod = null;
        String lastModVal = conn.getHeaderField("Last-Modified");
        
        if (lastModVal != null) {
            try {
                // Two HTTP date formats are tried in turn before falling back to the current time.
                lastMod = RSSFeed.HTTP_DATE_FORMAT_1.parse(lastModVal);
            } catch (ParseException e) {
                try {
                    lastMod = RSSFeed.HTTP_DATE_FORMAT_2.parse(lastModVal);
                } catch (ParseException e1) {
                    System.err.println("Warning: Failed to parse the Last Modified Header value for the catalog content.");
                    // The current time is always after the cache file's time, so an unparsable
                    // header forces a fresh download.
                    lastMod = Calendar.getInstance().getTime();
                }
            }
        } else {
            System.err.println("Warning: Failed to get the Last Modified Header value for the catalog content.");
            Map headers = conn.getHeaderFields();

            if (headers == null || headers.isEmpty()) {
                // a null last modified value will cause the content to be re-downloaded.
                lastMod = null;
            } else {
                // the header is present apparently but we are having tough time reading it.
                lastMod = Calendar.getInstance().getTime();
            }
        }
        
        return lastMod;
    }
    
    /**
     * Fetches the last modified date of catalog content that is cached on the 
     * file system.
     * 
     * @param cacheFileName the name of the cache file
     * @return the modification date of the cache file, or null if it does not exist
     */
    private static Date fetchCacheDataLastModifiedDate(String cacheFileName) {
        Date lastMod = null;
        
        // determine the location of the cache file.
        String tempDir = System.getProperty("java.io.tmpdir");
        File cache = new File(tempDir + "/mpp.tmp/" + cacheFileName);
        
        if (cache.exists()) {
            // we will consult the file system for the modification date.
            lastMod = Calendar.getInstance().getTime();
            // The Date is taken from Calendar and then set to the file's modification time in
            // milliseconds.
            lastMod.setTime(cache.lastModified());
        }
        
        return lastMod;
    }
    
    /**
     * Fetches the cached catalog's content from the file system.
     * 
     * @param cacheFileName the name of the cache file
     * @return the cached content without its first line, or null if it is not available
     */
    private static byte[] fetchCacheData(String cacheFileName) {
        byte[] cachedData = null;
        
        try {
            // determine the location of the cache file.
            String tempDir = System.getProperty("java.io.tmpdir");
            File cache = new File(tempDir + "/mpp.tmp/" + cacheFileName);
            
            if (cache.exists()) {
                // we will have to load the (cached) catalog.
                InputStream catalogInputStream = new BufferedInputStream(new FileInputStream(cache));
                
                // skip the first line, as this just contains the http last
                // modified date.
                char c;
                while( (c=(char)catalogInputStream.read()) != '\n' && c != (char) -1 );

                // reads in the data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte buffer[] = new byte[4096];
                int count;
                while( (count=catalogInputStream.read(buffer, 0, 4096)) != -1 ) {
                    baos.write(buffer, 0, count);
                }
                
                catalogInputStream.close();
                cachedData = baos.toByteArray();
                baos.close();
            }
        } catch (Exception e) {
            System.err.println("Error: Failed to retrieve the cached catalog information: " + e.getMessage());
            cachedData = null;
        }
        
        return cachedData;
    }
    
    /**
     * Caches the given data in a file named using the given cacheFileName.
     * 
     * @param data the content to cache
     * @param cacheFileName the name of the cache file
     * @param lastMod the last modified date of the content, or null if unknown
     */
    private static void cacheData(byte[] data, String cacheFileName, Date lastMod) {
        try {
            // File location
            String tempDir = System.getProperty("java.io.tmpdir");
            File cacheFile = new File(tempDir + "/mpp.tmp/" + cacheFileName);
            // mkdir creates only the mpp.tmp directory, so the temporary directory itself must
            // exist.
            cacheFile.getParentFile().mkdir();
            
            // write the data
            cacheFile.createNewFile();
            OutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));
            
            // When caching the data, we will continue to record the content's
            // http last modified date in the first line.
            if( lastMod != null ) {
                // This line records the date in the first HTTP format, ahead of the feed bytes.
                String modDateTimeStamp = RSSFeed.HTTP_DATE_FORMAT_1.format(lastMod);
                for( int j = 0; j < modDateTimeStamp.length(); j++ ) {
                    os.write(modDateTimeStamp.charAt(j));
                }
            }
            // The first line is written even without a date, as fetchCacheData skips it.
            os.write('\n');
            os.write(data);
            os.flush();
            os.close();
            
            if( lastMod != null ) {
                // This runs after close because writing the file resets its modification time.
                // fetchCacheDataLastModifiedDate reads this time, not the date line, when it is
                // compared with the server header.
                cacheFile.setLastModified(lastMod.getTime());
            }
            
        } catch (IOException e) {
            System.err.println("Error: Failed to cache the catalog information: " + e.getMessage());
        }
        
        return;
    }
    
    /**
     * Attempts to fetch a previously cached image.
     * 
     * @param sourceURL the URL the image was loaded from
     * @return the URL of the cached image file, or null if it is not cached
     */
    public static URL fetchCacheImageURL(URL sourceURL) {
        URL imageURL = null;
        
        // if this is a local file, don't bother caching it.
        if (!"file".equalsIgnoreCase(sourceURL.getProtocol()) && !"jar".equalsIgnoreCase(sourceURL.getProtocol())) {
            // the name for the cached file will be "<host>-<path>".
            String cacheFileName = (sourceURL.getHost() + sourceURL.getPath()).replaceAll("/", "-").replaceAll("\\&", "-");
            
            // see if the image has been cached.
            String tempDir = System.getProperty("java.io.tmpdir");
            File cachedImage = new File(tempDir + "/mpp.tmp/" + cacheFileName);
            if (cachedImage.exists()) {
                try {
                    imageURL = cachedImage.toURL();
                } catch (Exception e) {
                    // should not happen as the file exists
                    System.err.println("Error, Failed to load catalog image from cache: " + e.getMessage());
                }
            }
        }
        
        return imageURL;
    }
    
    /**
     * Caches the given image as a PNG file in the temporary directory.
     * 
     * @param sourceURL the URL the image was loaded from
     * @param image the image to cache
     */
    public static synchronized void cacheImage(URL sourceURL, Image image) {
        // if this is a local file, don't bother caching it.
        if (!"file".equalsIgnoreCase(sourceURL.getProtocol()) && !"jar".equalsIgnoreCase(sourceURL.getProtocol())) {

            // The method is synchronized, so two threads caching the same URL cannot write the
            // file at once.
            try {
    	        // the name for the cached file will be "<host>-<path>".
                String cacheFileName = (sourceURL.getHost() + sourceURL.getPath()).replaceAll("/", "-").replaceAll("\\&", "-");
                
                String tempDir = System.getProperty("java.io.tmpdir");
                File cachedImage = new File(tempDir + "/mpp.tmp/" + cacheFileName);
                
                // if the file already exists... no need to cache it again!
                // there is no easy way to compared the downloaded file with an 
                // already cached file.  We will just assume that if the file exists
                // it has the appropriate data.
                if( cachedImage.exists() ) {
                    return;
                }
                
                // create a BufferedImage of the cache Image.
                BufferedImage bufferedImage = null;
                // Constructing an ImageIcon waits for the image to finish loading. Without that
                // wait, getWidth and getHeight could still return -1.
                ImageIcon icon = new ImageIcon(image);
                image = icon.getImage();
                
                if (bufferedImage instanceof BufferedImage) {
                    bufferedImage = (BufferedImage) image;
                } else {
                    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                                  .getDefaultScreenDevice()
                                                                  .getDefaultConfiguration();
                    // TRANSLUCENT keeps the alpha channel, which the PNG written below preserves.
                    bufferedImage = gc.createCompatibleImage(image.getWidth(null),
                                                             image.getHeight(null),
                                                             Transparency.TRANSLUCENT);

                    Graphics g = bufferedImage.getGraphics();
                    g.drawImage(image, 0, 0, image.getWidth(null),
                                             image.getHeight(null),
                                             null);
                }
                
                ImageIO.write(bufferedImage, "png", cachedImage);
            } catch (Exception e) {
                System.err.println("Error: Failed to cache an image for the catalog: " + e.getMessage());
            }
        }
            
        return;
    }
    
    /**
     * Parses the given RSS feed's items to create CatalogEntry objects that refer to
     * the items from the feed.
     */
    private void parseEntriesFromRSSFeed() {
        RSSCatalogEntry ce;

        try {
            // This runs on the loader thread. Readers see the map empty or partly filled until
            // loading is false, each read and addition holding the catalog's lock.
            categoryToList.clear();
        
            // Get an RSS feed object loaded with the current RSS items.
            fetchAttempt = 1;
            RSSFeed rssFeed = fetchFeed();
        
            // Convert the RSS items to CatalogEntries.
            Iterator i = rssFeed.getItems().iterator();
            RSSItem cp;
            while (i.hasNext())  {
                cp = (RSSItem) i.next();
                try{
                   // The cached flag of the first feed is applied to every item, including items
                   // merged in from other feeds.
                   ce = new RSSCatalogEntry(cp, rssFeed.isCached(), this);
                   // Each entry goes into the root category before its own categories. This keeps
                   // the root first in getAllCategories.
                   addEntryForCategory(ce, getRootCategory());
                   
                   Iterator i2 = ce.getCategories().iterator();
                   while( i2.hasNext() ) {
                       String category = (String)i2.next();
                       addEntryForCategory(ce, category);
                   }
                } 
                catch (IOException e) {
                    System.err.println("Catalog.parseEntriesFromRSSFeed: Feed parse failed for: " + (cp!=null?cp.getTitle():"Unknown") +  ": " + e.getMessage() );
                }
            }
        } 
        catch (Exception e) {
            System.err.println("Catalog.parseEntriesFromRSSFeed: Failed to retrieve or handle theCatalog Games RSS Feed: " + e.getMessage() );
        }
        
        // The hand-over runs on the event thread, queued there once more when the event under way
        // is done, so it comes after what that event queues: a controller that this event builds
        // for the catalog has registered by then, and its reset to the root category comes before
        // the partner's criteria.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        handOver();
                    }
                });
            }
        });
    }
    
    /**
     * Ends the loading and hands the entries and the partner's initial criteria to the controller.
     */
    private void handOver() {
        // The flag is cleared and the panel marked initialized even when the feed could not be
        // read. In that case the map stays empty.
        loading = false;
        if( catalogController != null ) {
            catalogController.getPanel().setInitialized(true);
        }
        
        if( catalogController != null ) {      
            String category = null;
            String query = null;
            String sortField = null;
            
            
            Properties cobrandingProperties = null;
            try {
                // Any failure of this reflective call leaves the properties null, and the catalog
                // opens with no filter.
                cobrandingProperties = (Properties)Class.forName("com.renverel.adapter.Controller").getMethod("getCobrandPartnerProperties",(Class[])null).invoke(null,(Object[])null);
            } 
            catch (Exception e2) {
                System.err.println("Error: Failed to access the co-branding partner properties from the Controller class in the adpater package: " + e2.getMessage() );
            }
            
            if( cobrandingProperties != null ) {
                String setting = cobrandingProperties.getProperty("Partner-Initial-Catalog-Criteria");
                if( setting != null ) {
                    // Rules are applied in order, so later rules override earlier ones. "default"
                    // clears everything, and "alpha" clears the category and query and sorts by
                    // title. For example, "category Puzzle Games, sort title" gives category
                    // "Puzzle Games" and sort field "title".
                    String[] criteria = setting.split(",");
                    String[] parts;
                    String value;
                    for( int j = 0; j < criteria.length; j++ ) {
                        criteria[j] = criteria[j].trim();
                        // Each criteria rule is of the format "<criteria type> <criteria value>"
                        parts = criteria[j].split("\\s"); // split by whitespace
                        parts[0] = parts[0].trim();
                        if( "default".equalsIgnoreCase(parts[0]) ) {
                            category = null;
                            query = null;
                            sortField = null;
                        }
                        else if( "alpha".equalsIgnoreCase(parts[0]) ) {
                            category = null;
                            query = null;
                            sortField = "title";
                        }
                        else if( "category".equalsIgnoreCase(parts[0]) ) {
                            value = "";
                            for( int k = 1; k < parts.length; k++ ) {
                                value = value + parts[k].trim() + " ";
                            }
                            category = value.trim();
                        }
                        else if( "query".equalsIgnoreCase(parts[0]) ) {
                            value = "";
                            for( int k = 1; k < parts.length; k++ ) {
                                value = value + parts[k].trim() + " ";
                            }
                            query = value.trim();
                        }                        
                        else if( "sort".equalsIgnoreCase(parts[0]) && parts.length > 1  ) {
                            // Only the first word after "sort" is used.
                            sortField = parts[1];
                        }
                    }
                }
            }
            
            
            // initializing stays true only while the initial data and filter are applied.
            catalogController.initializing = true;
            catalogController.initData();
            catalogController.setFilter(category, query, sortField, true);
            catalogController.initializing = false;
        }
    }
    
    public synchronized boolean isLoading() {
        return loading;
    }

    /** Indicates if the catalog currently being intialized in the background. */
    private volatile boolean loading = false;
    
    /** 
     * Sets the controller for the catalog. 
     */
    public void setCatalogController( CatalogController controller ) {
        catalogController = controller;
    }
    
    /** 
     * Returns the controller for the catalog. 
     */
    public CatalogController getCatalogController( ) {
        return catalogController;
    }
    
    /** The controller for the catalog (or null if there is none specified). */
    private CatalogController catalogController = null;  
    
    
    
    /** 
     * Loads an image from a URL.  ImageIO is tried first; if it fails, the PngImage
     * library is used to decode the image.
     *
     * @throws IOException if it fails to load the image.
     */
    public static Image loadImage( URL url ) throws IOException {
        Image img = null;
        try {
            try{
                // ImageIO.read returns null rather than throwing when no reader fits, and that
                // null is returned as is. Only a thrown Throwable, Errors included, reaches the
                // PngImage fallback.
                img = ImageIO.read(url);
            } 
            catch (Throwable t2){
                img = Toolkit.getDefaultToolkit().createImage(new PngImage(url.openStream()));
            }
        }
        catch (Throwable e) {
            System.out.println("Error, Failed to load image for catalog: " + url + ": " + e.getMessage());
            throw new IOException("Failed to load image: " + e.getMessage());
        }
        
        return img;
    }
    
    /**
     * Loads the catalog from the registry that is embedded into or located on the server.
     */
    private void parseEntries() {
        categoryToList.clear();
        try {
            List l = new LinkedList();
            // If getRegistry returns null, opening the stream fails. The catch below then reports
            // it, and the catalog stays empty.
            LineNumberReader in = new LineNumberReader(new BufferedReader(new InputStreamReader(getRegistry().openStream())));
            String line;
            while( (line=in.readLine()) != null ) {
                try {
                    line = line.trim();

                    // Blank lines and lines starting with "#" are ignored. Trimming also strips
                    // leading tabs.
                    if (line.length() > 0 && !line.startsWith("#"))  {
                        StringTokenizer st = new StringTokenizer(line, "\t");
                        // The first tab-separated token is the title descriptor, and the remaining
                        // tokens are category names.
                        CatalogEntry ce = new CatalogEntry(st.nextToken(), getRootURL());
                        addEntryForCategory(ce, getRootCategory());
                        while (st.hasMoreTokens())  {
                            addEntryForCategory(ce, st.nextToken());
                        }
                    }
                } 
                catch (IOException e) {
                    System.err.println("getEntries: properties parse failed for: " + line);
                }
            }
            in.close();
        }
        catch (Exception e) {
            System.err.println("getEntries: could not read from url: " + getRootURL() + " : " + e);
        }
    }
    
    private static Map preferences = null;
    
    private static Object getPreference(String key) {
        if( preferences == null ) {
            // Load the preferences.
            try {
                // Preferences are read once and then kept. A stored value that is not a Map, or a
                // failed read, starts an empty map.
                Object storedPreferences = Class.forName("com.renverel.adapter.DatabaseAdapter").getMethod("readObject", new Class[]{String.class}).invoke(null, new Object[]{"catPrefs"} );
                if( storedPreferences instanceof Map ) {
                    preferences = (Map)storedPreferences;
                }
                else {
                    preferences = new HashMap();
                }
            } 
            catch (Exception e) {
                System.err.println("Error: Catalog - failed to fetch the catalog preferences from the data store: " + e.getMessage() );
                preferences = new HashMap();
            }
        }
        
        return preferences.get(key);
    }
    
    private static void setPreference(String key, Object value) {
        if( preferences == null ) {
            // The key is only used to trigger the load. Its value is ignored.
            getPreference("temp"); // loads the preferences
        }
        
        preferences.put(key, value);
    }
    
    private static void storePreferences() {
        try {
            // The whole preference map is written back under "catPrefs".
            boolean written = ((Boolean)Class.forName("com.renverel.adapter.DatabaseAdapter").getMethod("writeObject", new Class[]{Object.class, String.class}).invoke(null, new Object[]{preferences, "catPrefs"})).booleanValue();
            if( !written ) {
                System.err.println("Error: Catalog - Could not store the catalog prefrences into the data store.");
            }
        }
        catch (Exception e) {
            System.err.println("Error: Catalog - failed to store the catalog preferences into the data store: " + e.getMessage() );
        }
    }
    
    private static final String COUNTRY_PREF = "MPP-Catalog-Country";
    private static final Map supportedCountriesMap = new HashMap();
    static {
        // Keys are ISO country codes. For example, a default locale of da_DK looks up "DK" and
        // returns Locale da_DK.
        supportedCountriesMap.put(Locale.US.getCountry(), Locale.US);
        supportedCountriesMap.put(Locale.UK.getCountry(), Locale.UK);
        supportedCountriesMap.put("IE", new Locale("en","IE"));
        supportedCountriesMap.put("DK", new Locale("da","DK"));
        supportedCountriesMap.put("NO", new Locale("no","NO"));
    }
    
    public static Locale getCountry() {
        Locale country = (Locale)getPreference(COUNTRY_PREF);
        
        if( country == null ) {
            // A stored country wins. Otherwise the default locale's country is used only if it is
            // supported, and it is then stored. An unsupported country returns null, not
            // getDefaultCountry.
            country = (Locale)supportedCountriesMap.get(Locale.getDefault().getCountry());
            if( country != null ) {
                setCountry(country);
            }
        }
        
        return country;
    }
    
    public static void setCountry( Locale country ) {
        setPreference(COUNTRY_PREF, country);
        storePreferences();
    }
    
    public static Collection getSupportedCountries() {
        return supportedCountriesMap.values();
    }
    
    public static Locale getDefaultCountry() {
        return Locale.US;
    }

    public static final boolean isWin(){
        // A substring match, so any os.name containing "Win" counts. A missing property counts as
        // not Windows.
        return System.getProperty("os.name","").indexOf("Win") != -1;
    }
    
    /** 
     * Indicates if the "sprint" alternate layouts and images are configured. 
     */
    public static boolean isSprintAltConfig(){
        // The comparison ignores case. A missing property gives false.
        if( "sprint".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config")) ) {
            return true;
        }
        else {
            return false;            
        }        
    }
    
    public static boolean isEaAltConfig(){
        if( "ea".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config")) ) {
            return true;
        }
        else {
            return false;            
        }        
    }
    
    public static boolean isMPPAltConfig(){
        if( "mpp".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config")) ) {
            return true;
        }
        else {
            return false;            
        }        
    }

}
