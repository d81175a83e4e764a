/*
 * Checks what the catalog takes from its host player: the country it uses and the catalog ping
 * sent when a web-started catalog pages forward. The country tests change the JVM default locale
 * and read Catalog.getCountry, once through a class loader that cannot load the
 * com.renverel.adapter classes. The ping test starts a StandInServer and scans its request log for
 * the expected GET. Default locale and system properties are shared by the whole JVM, so each test
 * sets what it relies on before it reads.
 */
package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renverel.adapter.DatabaseAdapter;
import com.renverel.player.PowerPlayerApp;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;

import org.junit.Test;

import standin.StandInServer;

/**
 * What the catalog asks of its host player through the stand-ins.
 */
public class PlayerStandInsTest {

    @Test
    public void keepsTheCountryOrFollowsASupportedDefaultLocale() {
        // With a French default and no country kept yet, getCountry gives null; a Danish default
        // is then taken and kept, since switching back to French still returns Denmark.
        Locale.setDefault(Locale.FRANCE);
        assertNull(Catalog.getCountry());
        Locale.setDefault(new Locale("da", "DK"));
        assertEquals(new Locale("da", "DK"), Catalog.getCountry());
        Locale.setDefault(Locale.FRANCE);
        assertEquals(new Locale("da", "DK"), Catalog.getCountry());

        // setCountry replaces the kept country and also stores it under MPP-Catalog-Country in the
        // catPrefs map read back through DatabaseAdapter.
        Catalog.setCountry(Locale.UK);
        assertEquals(Locale.UK, Catalog.getCountry());
        assertEquals(Locale.UK, ((Map) DatabaseAdapter.readObject("catPrefs")).get("MPP-Catalog-Country"));
    }

    @Test
    public void aPlayerWithoutADataStoreStillFollowsTheDefaultLocale() throws Exception {
        // The loader has no parent but the bootstrap classes and reads only the catalog's own code
        // source, and its findClass refuses every com.renverel.adapter class, so the Catalog
        // loaded here runs as if the player had no data store.
        ClassLoader withoutAdapter = new URLClassLoader(new URL[] {Catalog.class.getProtectionDomain().getCodeSource().getLocation()}, null) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("com.renverel.adapter.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.findClass(name);
            }
        };
        Locale.setDefault(Locale.UK);
        // getCountry is called reflectively on this second copy of Catalog and must still follow
        // the UK default instead of failing for the missing adapter class.
        assertEquals(Locale.UK, withoutAdapter.loadClass(Catalog.class.getName()).getMethod("getCountry").invoke(null));
    }

    @Test
    public void pagingAWebStartedCatalogSendsACatalogPing() throws Exception {
        // AWT starts before the property is set, so that it starts as an ordinary application
        onEdt(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
        System.setProperty("javawebstart.version", "1.0");
        System.setProperty("mpp.webstart.url", "http://localhost:8765/webstart");
        final StandInServer server = new StandInServer();
        server.start();
        try {
            // The controller gets a Back and a More button; More turns visible only once a second
            // page exists, so the test waits for that before clicking.
            final JButton more = onEdt(new Callable<JButton>() {
                public JButton call() {
                    CatalogController controller = new CatalogController(new Catalog(), null);
                    JButton forward = new JButton("More");
                    controller.setButtons(new JButton("Back"), forward);
                    return forward;
                }
            });
            waitFor("a second page", new Callable<Boolean>() {
                public Boolean call() {
                    return more.isVisible();
                }
            });
            onEdt(new Callable<Object>() {
                public Object call() {
                    more.doClick();
                    return null;
                }
            });
            // The ping ends with the player's unique identifier in hex, so a matching request both
            // names page 2 and ends with /id.
            final String id = Long.toHexString(PowerPlayerApp.instance().getUniqueIdentifier());
            waitFor("the ping of page 2", new Callable<Boolean>() {
                public Boolean call() {
                    for (String request : server.getLog()) {
                        if (request.startsWith("GET /webstart/catalog/-/*/2 ") && request.endsWith("/" + id)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            assertTrue(server.getLog().toString().contains("/mpowerplayer/"));
        } finally {
            // Stopping in finally frees the server even when an assertion above fails.
            server.stop();
        }
    }
}
