/*
 * Runs JUnit tests on the example CatalogHost's window opened on a cover page. The page is named
 * by the mpp.catalog.cover.page property and served by a StandInServer that is started once for
 * the class. The first test checks the cover page state: image fully faded in, nav panel and host
 * buttons hidden. It then feeds link activations that launch a title or filter to a category, and
 * returns to the cover through the category list. The second test pages to the second page through
 * the host's More button and checks that Back is visible after launching a title there.
 */
package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.pressAndRelease;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.CatalogHost;

import java.net.URL;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The cover page named by mpp.catalog.cover.page, with its image served by the stand-in, in the
 * example host's window, the host being the controller of the navigation buttons.
 */
public class CoverPageTest {
    private static StandInServer server;
    /**
     * JUnit creates a new instance for each test, so each test gets its own host.
     */
    private final CatalogHost host = new CatalogHost();

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the server starts and before any host exists, so the catalog each test builds
        // finds the cover page.
        System.setProperty("mpp.catalog.cover.page", "/content/cover.html");
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server once, after every test of the class has run.
        server.stop();
    }

    private static void activate(final CatalogPanel panel, final String url) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                // Simulates a click on a link by handing the panel an ACTIVATED HyperlinkEvent
                // directly.
                panel.hyperlinkUpdate(new HyperlinkEvent(panel, HyperlinkEvent.EventType.ACTIVATED, new URL(url)));
                return null;
            }
        });
    }

    private CatalogPanel showHost() throws Exception {
        return onEdt(new Callable<CatalogPanel>() {
            public CatalogPanel call() {
                // Shows the host's window on the event thread and returns its catalog panel.
                host.show();
                return host.getCatalogController().getPanel();
            }
        });
    }

    /** The host's Back (0) or More (1) button, below the catalog. */
    private static JButton hostButton(CatalogPanel panel, int index) {
        // Component 1 of the frame's content pane is the row of host buttons.
        JPanel buttons = (JPanel) ((JFrame) panel.getTopLevelAncestor()).getContentPane().getComponent(1);
        return (JButton) buttons.getComponent(index);
    }

    @Test
    public void opensOnTheCoverPageWhoseLinksFilterAndLaunch() throws Exception {
        final CatalogPanel panel = showHost();

        // The cover page shows first, with "Welcome" as the first category choice and the nav
        // panel hidden.
        assertTrue(panel.isCoverPageShowing());
        assertEquals("Welcome", panel.toolPanel.categoryCombo.getItemAt(0));
        assertFalse(TestSupport.find(panel, NavPanel.class).isVisible());
        final CustomHTMLEditorKit kit = (CustomHTMLEditorKit) TestSupport.find(panel, JTextPane.class).getEditorKit();
        waitFor("the cover image to fade in", new Callable<Boolean>() {
            public Boolean call() {
                return kit.getFadeInAlpha() >= 1.0f;
            }
        });

        // Neither host button is visible while the cover page shows.
        assertFalse(hostButton(panel, 0).isVisible() || hostButton(panel, 1).isVisible());

        // A link to a .jad file launches at once, so the host already holds the title's
        // MIDlet-Name when the assertion runs.
        activate(panel, "http://localhost:8765/files/gemquest.jad");
        assertEquals("Gem Quest", host.getAppProperties().getProperty("MIDlet-Name"));

        // A link whose host is _CATALOG_ filters to the category named by its path, here the four
        // Puzzle titles.
        activate(panel, "http://_CATALOG_/Puzzle");
        waitFor("the Puzzle titles", new Callable<Boolean>() {
            public Boolean call() {
                return !panel.isCoverPageShowing() && panel.getSpotCount() == 4;
            }
        });
        assertEquals("Puzzle", panel.toolPanel.categoryCombo.getSelectedItem());

        onEdt(new Callable<Object>() {
            public Object call() {
                // Choosing the cover page entry from the category list brings the cover back
                // without waiting.
                panel.toolPanel.categoryCombo.setSelectedItem(Catalog.COVER_PAGE_CHOICE);
                return null;
            }
        });
        assertTrue(panel.isCoverPageShowing());
    }

    @Test
    public void theHostShowsBackAgainOnceALaunchFromPageTwoIsDone() throws Exception {
        final CatalogPanel panel = showHost();
        onEdt(new Callable<Object>() {
            public Object call() {
                // Choosing all titles leaves the cover page. The first page shows once the host's
                // More button becomes visible.
                panel.toolPanel.categoryCombo.setSelectedItem(Catalog.ALL);
                return null;
            }
        });
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return hostButton(panel, 1).isVisible();
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                hostButton(panel, 1).doClick();
                return null;
            }
        });
        waitFor("the second page", new Callable<Boolean>() {
            public Boolean call() {
                return hostButton(panel, 0).isVisible() && !hostButton(panel, 1).isVisible();
            }
        });

        // Component 1 of showcasePanel is the second page. The check after this runs as an
        // event-thread task queued behind the spot's launch, so it sees the state after the
        // launch.
        pressAndRelease(TestSupport.find((ColumnPanel) panel.showcasePanel.getComponent(1), EntrySpot.class));
        // the launch, queued by the spot, has run by now
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                return hostButton(panel, 0).isVisible();
            }
        }));
    }
}
