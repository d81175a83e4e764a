/*
 * Drives Catalog and CatalogController against two RSS feeds served by one StandInServer, checking
 * how entries merge into categories, how the partner's initial criteria pick the first view, the
 * on-disk feed cache, and what a slow or unreachable feed leads to. The server's handle method is
 * wrapped so two volatile flags can make feed requests fail: one closes every /files/feed request
 * unanswered, the other stalls a single read of feed.xml. Each test points java.io.tmpdir at a
 * fresh directory so no other test's cached feeds are reused, and load builds the catalog on the
 * event thread and waits until its count label settles.
 */
package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.countLabel;
import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Two feeds read in the background through Catalog, as mpp.catalog.rss.feed names them, with the
 * partner's initial criteria of the co-branding properties.
 */
public class RSSCatalogTest {
    private static StandInServer server;
    /**
     * Written by the test thread and read on the server's handler threads, hence volatile; while
     * true each feed request is closed with no response.
     */
    private static volatile boolean feedsUnreachable = false;
    /**
     * Resets itself on the request it delays, so only that one read of feed.xml fails and the
     * retry gets the normal file.
     */
    private static volatile boolean firstFeedTimesOut = false;

    private Catalog catalog;
    private CatalogController controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // The two feed URLs are separated by a comma and a space, so the catalog has to trim each
        // one.
        System.setProperty("mpp.catalog.rss.feed",
            "http://localhost:8765/files/feed.xml, http://localhost:8765/files/feed2.xml");
        server = new StandInServer() {
            public void handle(HttpExchange exchange) throws IOException {
                if (feedsUnreachable && exchange.getRequestURI().getPath().startsWith("/files/feed")) {
                    exchange.close();
                    return;
                }
                if (firstFeedTimesOut && exchange.getRequestURI().getPath().equals("/files/feed.xml")) {
                    // past the catalog's read timeout of 8 s
                    firstFeedTimesOut = false;
                    try {
                        Thread.sleep(9000);
                    } catch (InterruptedException e) {
                    }
                    exchange.close();
                    return;
                }
                super.handle(exchange);
            }
        };
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each call makes a new directory and repoints java.io.tmpdir at it;
     * readsAnUnchangedFeedFromItsCache finds the cached feeds in its mpp.tmp subdirectory.
     */
    private static File useNewTempDir() throws Exception {
        File dir = Files.createTempDirectory("catalog-test").toFile();
        System.setProperty("java.io.tmpdir", dir.getPath());
        return dir;
    }

    /**
     * Starts a catalog with the given partner criteria as the example host does, the controller
     * right after the catalog, and waits until it shows the count, and still does once any other
     * populate would have added its spots too.
     */
    private void load(String criteria, final String label) throws Exception {
        // The property is cleared rather than left alone because system properties outlive each
        // test and would carry the previous criteria over.
        if (criteria == null) {
            System.clearProperty("Partner-Initial-Catalog-Criteria");
        } else {
            System.setProperty("Partner-Initial-Catalog-Criteria", criteria);
        }
        // Catalog and controller are created in one event-thread task, one right after the other,
        // and kept in fields for the tests to inspect.
        controller = onEdt(new Callable<CatalogController>() {
            public CatalogController call() {
                catalog = new Catalog();
                return new CatalogController(catalog, null);
            }
        });
        waitFor("'" + label + "'", new Callable<Boolean>() {
            public Boolean call() {
                // The label only counts once isLoading is false, so a count shown in the middle of
                // loading does not end the wait.
                return !catalog.isLoading() && label.equals(countLabel(controller.getPanel()));
            }
        });
        // The half-second pause and second read catch a later populate that would change the count
        // after loading ended; for 'No items' this also shows nothing arrives late.
        Thread.sleep(500);
        assertEquals(label, countLabel(controller.getPanel()));
    }

    private Object selectedCategory() {
        return controller.getPanel().toolPanel.categoryCombo.getSelectedItem();
    }

    @Test
    public void mergesTheFeedsIntoCategoriesAndOpensOnThePartnersCriteria() throws Exception {
        useNewTempDir();
        // 'category Strategy, sort title' opens on Strategy, so the label shows that category's 3
        // entries rather than all 6.
        load("category Strategy, sort title", "3 items");

        // The category list comes out as All Titles followed by the feed categories, and the six
        // entries are drawn from both feeds together.
        assertArrayEquals(new String[] {"All Titles", "Action", "Cards", "Strategy"}, catalog.getAllCategories());
        assertEquals(6, catalog.getAllEntries().length);
        assertEquals("http://localhost:8765/files/castlesiege.jad", catalog.getURLForKey("Castle Siege").toString());

        assertEquals("Strategy", selectedCategory());
        CatalogEntry[] strategy = catalog.getEntriesForCategory("Strategy", null);
        assertEquals("Castle Siege", strategy[0].getName());
        assertEquals("Build walls, train archers, hold the keep.", strategy[0].getDescription());
        assertEquals("Solitaire Deluxe", strategy[1].getName());
        assertEquals("Tower Defence", strategy[2].getName());

        RSSCatalogEntry courier = (RSSCatalogEntry) catalog.getEntriesForCategory("Action", null)[0];
        // The Action entry's icon is loaded from its feed image and is 40 pixels wide.
        assertEquals(40, courier.getIconImage().getImage().getWidth(null));
        assertNotNull(courier.getIconImage());
        assertEquals("Spotlight", catalog.getEntriesForCategory("Action", null)[1].getName());
    }

    @Test
    public void readsAnUnchangedFeedFromItsCache() throws Exception {
        File dir = useNewTempDir();
        load(null, "6 items");

        File cached = new File(dir, "mpp.tmp/localhost-files-feed.xml");
        long lastModified = cached.lastModified();
        String feed = new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
        // The cached copy is edited and its modification time put back, so a load that finds the
        // feed unchanged serves the edited file; the renamed entry proves it came from the cache
        // and not the server.
        Files.write(cached.toPath(), feed.replace("Poker Night", "Poker Night, cached").getBytes(StandardCharsets.UTF_8));
        cached.setLastModified(lastModified);

        load(null, "6 items");
        assertNotNull(catalog.getURLForKey("Poker Night, cached"));
    }

    @Test
    public void appliesTheCriteriaRulesInOrder() throws Exception {
        useNewTempDir();
        // 'alpha' keeps All Titles selected with entries in name order, Castle Siege first.
        load("alpha", "6 items");
        assertEquals("All Titles", selectedCategory());
        assertEquals("Castle Siege", catalog.getAllEntries()[0].getName());

        // A query rule puts its words into the search field and filters to the one matching entry.
        load("query hold em", "1 item");
        assertEquals("hold em", controller.getPanel().toolPanel.searchField.getText());

        // A trailing default rule returns to the full list despite the category and query before
        // it, while a bare sort keeps the Cards category with its 2 items.
        load("category Cards, query rivals, default", "6 items");
        assertEquals("All Titles", selectedCategory());

        load("category Cards, sort", "2 items");
        assertEquals("Cards", selectedCategory());
    }

    @Test
    public void aFeedThatTimedOutIsReadWhenTheUserTriesAgain() throws Exception {
        useNewTempDir();
        System.clearProperty("Partner-Initial-Catalog-Criteria");
        // Only the first read of feed.xml stalls, which makes the catalog offer a retry in a
        // dialog titled Catalog Load Failed.
        firstFeedTimesOut = true;
        controller = onEdt(new Callable<CatalogController>() {
            public CatalogController call() {
                catalog = new Catalog();
                return new CatalogController(catalog, null);
            }
        });
        final AtomicReference<JButton> yes = new AtomicReference<JButton>();
        waitFor("the offer to try again", new Callable<Boolean>() {
            public Boolean call() {
                // All showing windows are searched on the event thread, and the first JButton in
                // the dialog is taken as the answer, which must read Yes.
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog && "Catalog Load Failed".equals(((JDialog) window).getTitle())) {
                        yes.set(TestSupport.find(window, JButton.class));
                    }
                }
                return yes.get() != null;
            }
        });
        assertEquals("Yes", yes.get().getText());
        onEdt(new Callable<Object>() {
            public Object call() {
                // Clicking Yes reloads; feed.xml is answered normally now, so both feeds arrive
                // and the count reaches 6 items.
                yes.get().doClick();
                return null;
            }
        });
        TestSupport.waitForLabel(controller.getPanel(), "6 items");
    }

    @Test
    public void anUnreachableFeedLeavesAnEmptyCatalog() throws Exception {
        useNewTempDir();
        // The flag is reset in finally so the shared server serves the feeds again for later
        // tests, even if the load check fails.
        feedsUnreachable = true;
        try {
            load(null, "No items");
        } finally {
            feedsUnreachable = false;
        }
        assertEquals(0, catalog.getAllEntries().length);
    }
}
