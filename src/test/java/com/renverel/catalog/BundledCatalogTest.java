/*
 * Runs JUnit tests against a CatalogController built over new Catalog(), with the test's own Back
 * and More buttons. Every Swing call goes through TestSupport.onEdt. Results are awaited by
 * polling the panel's count label or the buttons' state, because the spots are filled in
 * asynchronously. startCatalog builds a fresh controller before each test and waits for the first
 * page of the ten bundled titles. Each launch is recorded through the listener passed to the
 * controller.
 */
package com.renverel.catalog;

import static com.renverel.catalog.TestSupport.countLabel;
import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;

import org.junit.Before;
import org.junit.Test;

/**
 * Browsing the bundled catalog, joined as the host joins it: a controller for new Catalog() with
 * Back and More buttons.
 */
public class BundledCatalogTest {
    private CatalogController controller;
    private CatalogPanel panel;
    private JButton back;
    private JButton more;
    /**
     * Collects the action command of every launch event, so a test can count launches and inspect
     * the launched path.
     */
    private final List<String> launches = new ArrayList<String>();

    @Before
    public void startCatalog() throws Exception {
        // The controller and its buttons are created on the event thread, like any Swing
        // component.
        onEdt(new Callable<Object>() {
            public Object call() {
                controller = new CatalogController(new Catalog(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        launches.add(e.getActionCommand());
                    }
                });
                panel = controller.getPanel();
                back = new JButton("Back");
                more = new JButton("More");
                controller.setButtons(back, more);
                return null;
            }
        });
        // Ten items at eight per page, so the first page shows items 1-8.
        waitForLabel("1-8 of 10 items");
    }

    private void waitForLabel(String text) throws Exception {
        TestSupport.waitForLabel(panel, text);
    }

    /** The label is set while the spots are added; the buttons once they all are. */
    private void waitForButtons(final String backText, final boolean moreVisible) throws Exception {
        waitFor("the buttons", new Callable<Boolean>() {
            public Boolean call() {
                // Back reads "Back" while paging the full list and "Reset" once a filter is
                // active. More is hidden on the last page.
                return backText.equals(back.getText()) && more.isVisible() == moreVisible;
            }
        });
    }

    private void choose(final String category, final String query) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // The third argument, the sort key, is left null here.
                controller.setFilter(category, query, null);
                return null;
            }
        });
    }

    private void click(final JButton button) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                button.doClick();
                return null;
            }
        });
    }

    private EntrySpot firstSpot() {
        // Component 0 of showcasePanel is the first page. find returns its first EntrySpot.
        ColumnPanel page = (ColumnPanel) panel.showcasePanel.getComponent(0);
        return TestSupport.find(page, EntrySpot.class);
    }

    @Test
    public void browsesPagesCategoriesAndSearchesAndLaunchesATitle() throws Exception {
        // Four category choices, with "All Titles" first.
        assertEquals(4, panel.toolPanel.categoryCombo.getItemCount());
        assertEquals("All Titles", panel.toolPanel.categoryCombo.getItemAt(0));
        waitForButtons("Back", true);

        // More moves on to items 9-10. On that last page More hides, and Back returns to the first
        // page.
        click(more);
        waitForLabel("9-10 of 10 items");
        waitForButtons("Back", false);
        click(back);
        waitForLabel("1-8 of 10 items");

        // Three Sports titles fit on one page, so More stays hidden and Back reads Reset. Clicking
        // it restores the full list.
        choose("Sports", null);
        waitForLabel("3 items");
        waitForButtons("Reset", false);
        click(back);
        waitForLabel("1-8 of 10 items");

        choose(null, "treasure");
        waitForLabel("1 item");
        EntrySpot spot = firstSpot();
        assertTrue(spot.getToolTipText().startsWith("Swap neighbouring gems"));

        choose(null, "no such title");
        waitForLabel("No items");

        choose(null, "blocks");
        waitForLabel("1 item");
        // Pressing the only matching spot launches it. The launch arrives through the listener as
        // a command ending in the title's path.
        TestSupport.pressAndRelease(firstSpot());
        waitFor("the launch", new Callable<Boolean>() {
            public Boolean call() {
                return launches.size() == 1;
            }
        });
        assertTrue(launches.get(0).endsWith("/content/blockdrop.jad"));
    }

    @Test
    public void searchNeedsEveryWordAndUnknownCategoriesFallBackToTheRoot() throws Exception {
        // "swap three" finds one title but "swap asteroids" finds none, so a title must match
        // every word of the query. An unknown category falls back to the full list, with "All
        // Titles" selected.
        choose("Puzzle", "swap three");
        waitForLabel("1 item");
        choose("Puzzle", "swap asteroids");
        waitForLabel("No items");
        choose("No such category", null);
        waitForLabel("1-8 of 10 items");
        assertEquals("All Titles", panel.toolPanel.categoryCombo.getSelectedItem());
    }

    @Test
    public void theLastOfTwoQuickPopulatesIsWhatShows() throws Exception {
        // Both calls run in one event-thread task, so the Puzzle populate is superseded before it
        // can show.
        onEdt(new Callable<Object>() {
            public Object call() {
                controller.setFilter("Puzzle", null, null);
                controller.setFilter("Sports", null, null);
                return null;
            }
        });
        waitForLabel("3 items");
        // the earlier populate, had it run on, would have added its spots by now
        Thread.sleep(500);
        assertEquals("3 items", countLabel(panel));
    }

    @Test
    public void sortsByTitleAndSummarizesDescriptions() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // Sorts the Sports titles by title.
                controller.setFilter("Sports", null, "title");
                return null;
            }
        });
        waitForLabel("3 items");
        List<String> names = new ArrayList<String>();
        ColumnPanel page = (ColumnPanel) panel.showcasePanel.getComponent(0);
        // Reads the left column, then the right one. Each spot's description holds its title in
        // bold.
        for (Component column : page.getComponents()) {
            for (Component spot : ((java.awt.Container) column).getComponents()) {
                String text = ((EntrySpot) spot).descriptionField.getText();
                // Adding 3 skips the three characters of "<b>", so the substring is just the
                // title.
                names.add(text.substring(text.indexOf("<b>") + 3, text.indexOf("</b>")));
            }
        }
        // spots fill across the two columns: 0 and 2 on the left, 1 on the right
        assertArrayEquals(new String[] {"Goal Keeper", "Park Putt", "Hoop Shot"}, names.toArray());
        // The first spot of the left column is the first title in sort order. Its description must
        // include the summary in small type.
        String goalKeeper = ((EntrySpot) ((java.awt.Container) page.getComponent(0)).getComponent(0)).descriptionField.getText();
        assertTrue(goalKeeper, goalKeeper.contains("<small>Save the penalties!</small>"));
    }
}
