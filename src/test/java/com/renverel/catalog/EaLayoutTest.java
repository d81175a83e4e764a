package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.pressAndRelease;
import static com.renverel.catalog.TestSupport.waitForLabel;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EA layout with its skin's nav button images, as the README starts it, and the name of a
 * title in the count label.
 */
public class EaLayoutTest {

    @BeforeClass
    public static void configure() {
        System.setProperty("mpp.skin.alternate.config", "ea");
        System.setProperty("mpp.skin", "ea-catalog");
        System.setProperty("mpp.skin.catalog.left.nav.button", "left-nav.png");
        System.setProperty("mpp.skin.catalog.right.nav.button", "right-nav.png");
        System.setProperty("mpp.catalog.item.name", "game");
    }

    // without the skin's images the event thread waits for them for good
    @Test(timeout = 30000)
    public void theNavPanelsImageButtonsPageTheCatalog() throws Exception {
        final CatalogPanel panel = onEdt(new Callable<CatalogPanel>() {
            public CatalogPanel call() {
                return new CatalogController(new Catalog(), null).getPanel();
            }
        });
        assertEquals("All Games A-Z", panel.toolPanel.categoryCombo.getSelectedItem());
        waitForLabel(panel, "1-8 of 10 games");

        // the count label, then a separator and an image button on either side
        NavPanel nav = TestSupport.find(panel, NavPanel.class);
        NavPanel.ImageButtonPanel left = (NavPanel.ImageButtonPanel) nav.getComponent(2);
        NavPanel.ImageButtonPanel right = (NavPanel.ImageButtonPanel) nav.getComponent(4);
        pressAndRelease(right);
        waitForLabel(panel, "9-10 of 10 games");
        pressAndRelease(left);
        waitForLabel(panel, "1-8 of 10 games");
    }
}
