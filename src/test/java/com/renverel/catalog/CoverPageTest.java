package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The cover page named by mpp.catalog.cover.page, with its image served by the stand-in.
 */
public class CoverPageTest {
    private static StandInServer server;

    /** The host's controller of the navigation buttons, which also opens apps. */
    public static class NavButtons {
        final List<String> opened = new ArrayList<String>();

        public void openAppURL(String url) {opened.add(url);}
        public void showLeftNavButton() {}
        public void hideLeftNavButton() {}
        public void showRightNavButton() {}
        public void hideRightNavButton() {}
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("mpp.catalog.cover.page", "/content/cover.html");
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void activate(final CatalogPanel panel, final String url) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                panel.hyperlinkUpdate(new HyperlinkEvent(panel, HyperlinkEvent.EventType.ACTIVATED, new URL(url)));
                return null;
            }
        });
    }

    @Test
    public void opensOnTheCoverPageWhoseLinksFilterAndLaunch() throws Exception {
        final CatalogController controller = onEdt(new Callable<CatalogController>() {
            public CatalogController call() {
                return new CatalogController(new Catalog(), null);
            }
        });
        final CatalogPanel panel = controller.getPanel();
        NavButtons navButtons = new NavButtons();
        panel.setNavButtonController(navButtons);

        assertTrue(panel.isCoverPageShowing());
        assertEquals("Welcome", panel.toolPanel.categoryCombo.getItemAt(0));
        assertFalse(TestSupport.find(panel, NavPanel.class).isVisible());
        final CustomHTMLEditorKit kit = (CustomHTMLEditorKit) TestSupport.find(panel, JTextPane.class).getEditorKit();
        waitFor("the cover image to fade in", new Callable<Boolean>() {
            public Boolean call() {
                return kit.getFadeInAlpha() >= 1.0f;
            }
        });

        activate(panel, "http://localhost:8765/files/gemquest.jad");
        assertEquals("[http://localhost:8765/files/gemquest.jad]", navButtons.opened.toString());

        activate(panel, "http://_CATALOG_/Puzzle");
        waitFor("the Puzzle titles", new Callable<Boolean>() {
            public Boolean call() {
                return !panel.isCoverPageShowing() && panel.getSpotCount() == 4;
            }
        });
        assertEquals("Puzzle", panel.toolPanel.categoryCombo.getSelectedItem());

        onEdt(new Callable<Object>() {
            public Object call() {
                panel.toolPanel.categoryCombo.setSelectedItem(Catalog.COVER_PAGE_CHOICE);
                return null;
            }
        });
        assertTrue(panel.isCoverPageShowing());
    }
}
