package com.renverel.catalog;

import com.sixlegs.image.png.PngImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Swing panel that drives a CatalogPanel from the category combo, the search field and the paging
 * buttons. The listening flag keeps its own programmatic changes from re-triggering these
 * handlers.
 */
public class CatalogController extends JPanel
    implements ActionListener, DocumentListener {
  public CatalogPanel panel;
  private Catalog catalog;
  private JPanel backButtonPanel, centerButtonPanel, forwardButtonPanel;
  private JButton leftButton;
  private JButton rightButton;

  private ActionListener listener;
  private Map entryToSpot;
  private String currentCategory, currentQuery, currentSort;

  private final String SEARCH = "Search";
  private Timer keyTimer;
  private final int KEY_DELAY = 250;

  private Timer pingTimer;
  private final int PING_DELAY = 2000;

  Color originalForeground;
  Color dimmedForeground;

  private final String BACK = "Back";
  private final String NEXT = "More";
  private final String RESET = "Reset";

  /**
   * While false, actionPerformed ignores every event and document edits do not restart keyTimer.
   * It is cleared around each programmatic setSelectedItem or setText, so those calls do not start
   * another populate.
   */
  private boolean listening;

  // while set, populating does not take the cover page down
  public boolean initializing = false;

  // set once initData has finished, after which populating takes the cover page down
  private boolean ensureShowcase = false;

  // Pattern for the Summary method
  private static final String SUMMARY_PATTERN_STRING = ".*?(?:(\\.\\s)|([!?]++)|(--|:|<br>))";
  /**
   * lookingAt anchors at the start, and the lazy prefix stops at the earliest ". ", run of "!" or
   * "?", "--", ":" or "<br>". "." does not match line breaks, so a terminator that appears only
   * after a newline is not found.
   */
  private static final Pattern SUMMARY_PATTERN = Pattern.compile(SUMMARY_PATTERN_STRING);

  public CatalogController(Catalog catalog, ActionListener listener) {
    this(catalog, new CatalogPanel(null), listener);
  }

  public CatalogController(
      Catalog catalog,
      ActionListener listener,
      Dimension screenSize) {
    this(catalog, new CatalogPanel(screenSize), listener);
  }

  public CatalogController(
      Catalog catalog,
      CatalogPanel panel,
      ActionListener listener) {
    // These delays are set on the shared ToolTipManager, so they apply to every tooltip in the
    // application.
    ToolTipManager.sharedInstance().setInitialDelay(1500);
    ToolTipManager.sharedInstance().setDismissDelay(8000);
    this.catalog = catalog;
    this.panel = panel;
    entryToSpot = new Hashtable();
    this.panel.setCatalogController(this);
    leftButton = new JButton();
    rightButton = new JButton();

    URL url = this.catalog.getBackgroundForCategory(this.catalog.getRootCategory());
    if (url != null)
      this.panel.setBackgroundURL(url);

    originalForeground = this.panel.toolPanel.searchField.getForeground();
    dimmedForeground = Color.gray.darker();

    // While the catalog is still loading, the combo holds a single placeholder item, both inputs
    // are disabled, and the controller registers itself with the catalog.
    if (!this.catalog.isLoading())
      initData();
    else {
      this.panel.toolPanel.categoryCombo.removeAllItems();
      this.panel.toolPanel.categoryCombo.addItem(Catalog.ALL + "           ");
      this.panel.toolPanel.categoryCombo.setEnabled(false);
      this.panel.toolPanel.searchField.setEnabled(false);
      this.catalog.setCatalogController(this);
    }

    // show the root category unless the cover page is up
    if (!this.panel.isCoverPageShowing())
      resetFilter();

    this.panel.toolPanel.categoryCombo.addActionListener(this);
    this.panel.toolPanel.searchField.addActionListener(this);
    configureSearchField(this.panel.toolPanel.searchField);

    // Single-shot debounce: each document edit restarts it, so a search runs 250 ms after the last
    // keystroke and is handled in actionPerformed.
    keyTimer = new Timer(KEY_DELAY, this);
    keyTimer.setRepeats(false);

    // Rig up a timer for the ping to avoid a flood of pings when a user is
    // quickly jumping through the catalog.
    pingTimer = new Timer(PING_DELAY, this);
    // Single-shot, so a burst of page changes yields one ping 2 s after the last one.
    pingTimer.setRepeats(false);

    this.listener = listener;

    listening = true;
  }

  public void initData() {
    // Removing and adding combo items can fire combo action events; with listening off they do not
    // trigger a populate while the list is rebuilt.
    listening = false;
    // Get list of Categories and add them to dropdown
    panel.toolPanel.categoryCombo.removeAllItems();

    if (panel.hasCoverPage())
      panel.toolPanel.categoryCombo.addItem(Catalog.COVER_PAGE_CHOICE);

    String[] categories = catalog.getAllCategories();

    for (int i = 0; i < categories.length; i++) {
      String category = categories[i];

      panel.toolPanel.categoryCombo.addItem(category);
    }

    panel.toolPanel.categoryCombo.setEnabled(true);
    panel.toolPanel.searchField.setEnabled(true);
    panel.setInitialized(true);
    listening = true;

    // ensureShowcase is only raised once the pending events have been handled
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ensureShowcase = true;
      }
    });
  }

  public CatalogPanel getPanel() {
    return panel;
  }

  /**
   * setAction takes the button text from the action's NAME, which is unset here, so both texts are
   * saved first and restored afterwards. F1 and F12 are bound for the whole focused window.
   */
  public void setButtons(JButton backButton, JButton forwardButton) {
    leftButton = backButton;
    rightButton = forwardButton;
    String leftText = leftButton.getText();
    String rightText = rightButton.getText();

    AbstractAction leftAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // If the Back button text is "Reset", call the reset method.
        if (RESET.equals(leftButton.getText()))
          resetFilter();
        else
          panel.previousPage();
        pingTimer.restart();
      }
    };
    AbstractAction rightAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        panel.nextPage();
        pingTimer.restart();
      }
    };

    leftButton.setAction(leftAction);
    leftButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
        "left");
    leftButton.getActionMap().put("left", leftAction);
    leftButton.setText(leftText);

    rightButton.setAction(rightAction);
    rightButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0),
        "right");
    rightButton.getActionMap().put("right", rightAction);
    rightButton.setText(rightText);

    updateButtonState();
  }

  /**
   * The call is queued, so from the constructor on the event thread it runs only after pingTimer
   * and listener are assigned.
   */
  private void resetFilter() {
    // always deferred to the event thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _resetFilter();
      }
    });
  }

  private void _resetFilter() {
    // Listening is off so that setSelectedItem and setText below do not start a second populate.
    listening = false;
    leftButton.setVisible(false);
    panel.toolPanel.categoryCombo.setSelectedItem(catalog.getRootCategory());
    panel.toolPanel.searchField.setForeground(dimmedForeground);
    panel.toolPanel.searchField.setText(SEARCH);
    populateWithCriteria(catalog.getRootCategory(), null, null);
    listening = true;
  }

  /**
   * Dispatch by source: an EntrySpot click, a combo selection, Enter in the search field or the
   * keyTimer debounce, and the pingTimer.
   */
  public void actionPerformed(ActionEvent e) {
    if (!listening)
      return;

    if (e.getSource() instanceof EntrySpot) {
      // First, check to see if this is going to be an internal
      // request to show an external viewer.
      // If the action command value is in the format: "internal:<uri>"
      String command = e.getActionCommand();
      if (command != null) {
        command = command.trim();
        // Any failure, including a listener without showInternalViewer(String), is only logged.
        // The click is consumed either way and never reaches listener.actionPerformed.
        if (command.startsWith("internal:") && listener != null) {
          // Call to the mpp internal viewer.
          String uri = null;
          try {
            uri = command.substring("internal:".length());
            // Ping indicating that we are viewing from catalog, then call to viewer.
            NetworkUtility.ping("internalLink", "catalog", uri);
            listener.getClass().getMethod("showInternalViewer",
                new Class[]{String.class}).invoke(listener,
                new Object[]{uri});
          } catch (Exception exc) {
              System.err.println("Error: Unable to invoke the internal browser view from the catalog controller: " + exc.getMessage());
          }
          return;
        }
      }

      leftButton.setVisible(false);
      rightButton.setVisible(false);
      if (listener != null) {
        // This is a process-wide system property, set on every catalog launch before the listener
        // runs.
        System.setProperty("mpp.midlet.source", "catalog");
        listener.actionPerformed(e);
      }
    } else {

      if (e.getSource() == panel.toolPanel.categoryCombo) {
        // User has clicked on a category selection.
        String query = panel.toolPanel.searchField.getText();
        // The placeholder text counts as no query, so typing exactly "Search" matches everything.
        if (SEARCH.equals(query))
          query = null;
        populateWithCriteria((String) panel.toolPanel.categoryCombo.getSelectedItem(), query, null);

      } else if (e.getSource() == panel.toolPanel.searchField
          || e.getSource() == keyTimer) {
        String query = panel.toolPanel.searchField.getText();
        if (SEARCH.equals(query))
          query = null;
        String category = (String) panel.toolPanel.categoryCombo.getSelectedItem();

        // a non-empty search started from the cover page covers all categories
        if (Catalog.COVER_PAGE_CHOICE.equals(category) && query != null && !query.equals(""))
          category = Catalog.ALL;

        populateWithCriteria(category, query, null);

      } else if (e.getSource() == pingTimer) {

        // User appears to be paging through the items - lets ping
        ping(Boolean.FALSE);

      }
    }
  }

  // Wrapper around network ping involving the catalog.
  public void ping(Boolean showcase) {
    // showcase must not be null. The criteria ping sends "-" for ALL or no category and "*" for
    // an empty query. For example, category "Games", query "race car" and page 2 send "Games" and
    // "race+car/2".
    if (showcase.booleanValue()) {
      NetworkUtility.ping("catalog", "showcase", "showcase");
    } else {
      try {
        String c, q, s;
        c = "-";

        if (currentCategory != null && !Catalog.ALL.equals(currentCategory))
          c = URLEncoder.encode(currentCategory, "UTF-8");

        q = "*";

        if (currentQuery != null && !currentQuery.trim().equals(""))
          q = URLEncoder.encode(currentQuery, "UTF-8");

        NetworkUtility.ping("catalog", c, q + "/" + panel.getPageNumber());
      } catch (Throwable t) {
        System.err.println("CatalogController: current criteria: " + t);
      }
    }
  }

  // This method will set the filter and populate the panel.
  // A null, empty or unknown category falls back to the root category,
  // a null or blank search string matches everything, and the sort can be
  // null for the default order.
  //
  // setFilter("category", "string", "sort");
  public void setFilter(String category, String query, String sort) {
    setFilter(category, query, sort, false);
  }

  public void setFilter(
      String category,
      String query,
      String sort,
      boolean force) {
    // The "coverpage" category shows the cover page.
    if (category != null && category.equalsIgnoreCase("coverpage")) {
      listening = false;
      panel.toolPanel.searchField.setText(null);
      panel.toolPanel.categoryCombo.setSelectedItem(Catalog.COVER_PAGE_CHOICE);
      populateWithCriteria(category, query, sort);
      listening = true;
      return;
    }

    // Listening is off while the combo and field are set by code. It is back on before populating,
    // which does not depend on it.
    listening = false;

    List categories = Arrays.asList(catalog.getAllCategories());

    // If the category is null, empty or unknown, then use the root
    // category as a default choice.
    if (category == null || category.trim().equals("") || !categories.contains(category))
      category = catalog.getRootCategory();

    // The category has either been overridden or the category
    // passed in has been validated, so continue...
    panel.toolPanel.categoryCombo.setSelectedItem(category);

    // If we were passed an invalid query value, fallback to null query value.
    if (query == null || query.trim().equals("")) {
      panel.toolPanel.searchField.setForeground(dimmedForeground);
      panel.toolPanel.searchField.setText(SEARCH);
      query = null;
    } else {
      query = query.trim();
      panel.toolPanel.searchField.setForeground(originalForeground);
      panel.toolPanel.searchField.setText(query);
    }

    listening = true;
    populateWithCriteria(category, query, sort, force);
  }

  public void populateWithCriteria(
      String category,
      String query,
      String sort) {
    populateWithCriteria(category, query, sort, false);
  }

  // This method will populate the catalog with with the criteria you specify
  public void populateWithCriteria(
      String category,
      String query,
      String sort,
      boolean force) {
    // first check if we're enabling the coverpage
    if (category != null &&
        (category.equalsIgnoreCase("coverpage")
        || category.equals(Catalog.COVER_PAGE_CHOICE))) {
      // Returns before the current* fields change, so the last populated criteria stay in place
      // behind the cover page.
      ping(Boolean.TRUE);
      panel.displayCoverPage(true);
      return;
    } else if (ensureShowcase && !initializing)
    // take the cover page down before the spots change (see initData for ensureShowcase)
      panel.displayCoverPage(false);

    if (query == null)
      query = "";
    // Lower case is required because CatalogEntry.matches searches lower-cased text; an upper-case
    // token would never match.
    query = query.trim().toLowerCase();
    if (category == null)
      category = catalog.getRootCategory();

    // Skip repopulating when the criteria are unchanged, unless forced.
    if (!force &&
        category.equals(currentCategory)
        && query.equals(currentQuery)
        && (sort == currentSort || (sort != null && sort.equals(currentSort))))
      return;

    currentCategory = category;
    currentQuery = query;
    currentSort = sort;

    // _populateWithCriteria runs on its own thread, one at a time, with the criteria of its own
    // call; one that a later call has replaced is skipped, so the last populate is what shows
    final String populateCategory = category, populateQuery = query, populateSort = sort;
    new Thread(new Runnable() {
      public void run() {
        synchronized (CatalogController.this) {
          if (populateCategory == currentCategory && populateQuery == currentQuery && populateSort == currentSort)
            _populateWithCriteria(populateCategory, populateQuery, populateSort);
        }
      }
    }).start();
  }

  /**
   * currentQuery is already normalized, so "" means no search.
   */
  private boolean isFiltering() {
    return
        !catalog.getRootCategory().equals(currentCategory)
        || !"".equals(currentQuery);
  }

  public void updateButtonState() {
    if (panel.getNavButtonController() != null) {
      // the panel has its own navigation buttons
      panel.enableNavButton(SwingConstants.LEFT, !panel.isCoverPageShowing()
          && panel.hasPreviousPage());
      panel.enableNavButton(SwingConstants.RIGHT, !panel.isCoverPageShowing()
          && panel.hasNextPage());
    } else {
      // on the first page of a filtered view the left button offers
      // RESET instead of BACK; on the first page of an unfiltered view
      // it is hidden
      leftButton.setVisible(true);
      leftButton.setText(BACK);

      if (!isFiltering()) {
        // On the first page of an unfiltered view there is nowhere to go back to, so the button is
        // hidden.
        if (!panel.hasPreviousPage())
          leftButton.setVisible(false);
      } else if (!panel.hasPreviousPage())
        leftButton.setText(RESET);

      rightButton.setVisible(panel.hasNextPage());
    }
  }

  /**
   * Runs off the event thread. An entry is added only if every whitespace-separated token is a
   * substring of its text. For example, "race car" needs both "race" and "car", and "car" also
   * matches "cards".
   */
  private void _populateWithCriteria(String category, String query, String sort) {
    // the controller informs the panel to prepare for a change of spots
    panel.didStartPopulating();

    CatalogEntry[] entries = catalog.getEntriesForCategory(category, sort);
    List list = Arrays.asList(entries);

    Iterator iter = list.iterator();

    while (iter.hasNext()) {
      CatalogEntry entry = (CatalogEntry) iter.next();

      // See if the name, vendor or description match the search string
      boolean matches = true;

      if (!"".equals(query)) {
        // Tokenize the query string, for each token, a match to one or more
        // catalog fields must be available for the entry to be included.
        StringTokenizer tok = new StringTokenizer(query);

        while (tok.hasMoreTokens()) {
          matches = entry.matches(tok.nextToken());
          if (!matches)
            break;
        }
      }

      // If the entry matched the string, then add it to the main content area
      if (matches) {
        EntrySpot spot = getSpotForEntry(entry);
        panel.addSpot(spot);
      }
    }

    pingTimer.restart();

    SwingUtilities.invokeLater(new Runnable() {
      // this code will be run in event-dispatch thread
      public void run() {
        // tell the panel that we're finished populating the panel
        panel.didFinishPopulating();
        // updateButtonState will query the panel, so we
        // wait until the panel is fully populated.
        updateButtonState();
      }
    }
    );
  }

  /**
   * Refreshes the cached spot of every entry in place and creates spots for new keys.
   */
  public void updateEntrySpots() {
    CatalogEntry[] entries = catalog.getAllEntries();

    for (int i = 0; i < entries.length; i++)
      updateSpotForEntry(getSpotForEntry(entries[i]), entries[i]);
  }

  /**
   * One spot per entry key, created on first use and reused by every later populate.
   */
  private EntrySpot getSpotForEntry(CatalogEntry entry) {
    EntrySpot spot = (EntrySpot) entryToSpot.get(entry.getKey());

    if (spot == null) {
      spot = createSpotForEntry(entry);
      entryToSpot.put(entry.getKey(), spot);
    }

    return spot;
  }

  private EntrySpot createSpotForEntry(CatalogEntry entry) {
    EntrySpot spot = new EntrySpot();

    updateSpotForEntry(spot, entry);
    return spot;
  }

  private EntrySpot updateSpotForEntry(EntrySpot spot, CatalogEntry entry) {
    // An RSS entry with a spot page skips the description and image layout entirely.
    if (entry instanceof RSSCatalogEntry) {
      String spotPage = ((RSSCatalogEntry) entry).getSpotPage();
      if (spotPage != null) {
        spot.reconfigureForSpotPage(spotPage);
        spot.setActionListener(this);
        return spot;
      }
    }

    // Normal flow for creating EntrySpot components
    String descHtml = "<html><b>" + entry.getName() + "</b>";

    if (entry.getVendor() != null)
      descHtml += "<br><sup>" + entry.getVendor() + "</sup>";

    if (entry.getDescription() != null)
      descHtml += "<br><small>" + getSummarizedString(entry.getDescription());

    descHtml += "</small></html>";

    /*
     * Build the image component for the spot
     */
    if (entry instanceof RSSCatalogEntry) {
      RSSCatalogEntry.DelayedImage im =
          ((RSSCatalogEntry) entry).getAdvertisementImage();
      if (im != null) {
        spot.advertDelayedImage = im;
      }
    } else {
      URL advert = entry.getAdvertisementURL();
      if (advert != null) {
        try {

          // Get a buffered image.
          Image buf = null;

          try {
            // First try with ImageIO
            buf = ImageIO.read(advert);
          } catch (Throwable iioError) {
            // Try again with the PngImage decoder
            buf = Toolkit.getDefaultToolkit().createImage(new PngImage(advert.openStream()));
          }

          if (buf != null) {
            spot.advert = buf;
          }
        } catch (FileNotFoundException notFound) {
          // unable to retrieve because it doesn't exist
          // we will just ignore it.
        } catch (Throwable t) {
          // the unknown exception is output to the terminal
          // but doesn't prevent the catalog screen from
          // functioning
          System.out.println("Could not load advert: " + entry + ": " + t);
        }
      }

    }

    // First we need to display the description.
    spot.descriptionField.setText(descHtml);

    // the full description becomes the tooltip
    if (entry.getFullDescription() != null)
      spot.setToolTipText(entry.getFullDescription());

    spot.descriptionField.setVerticalAlignment(SwingConstants.TOP);

    if (entry instanceof RSSCatalogEntry) {
      RSSCatalogEntry.DelayedImage im =
          ((RSSCatalogEntry) entry).getIconImage();
      if (im != null) {
        spot.imagePanel.setDelayedImage(im);
      }
    } else if (entry.getIconURL() != null) {
      spot.imagePanel.setImagePath(entry.getIconURL().toString());
    }

    // Store the url for launching.
    spot.url = entry.getDescriptorURL();
    spot.setActionListener(this);

    if (entry.getPrice() != null) {
      spot.topSideLabel.setText(" ");
      spot.bottomSideLabel.setText(entry.getPrice());
    }

    return spot;
  }

  /**
   * For example, "Fast. Fun" gives "Fast.", "Wow!! Yes" gives "Wow!!", and "Puzzle: hard" gives
   * "Puzzle". With no match the whole text is returned.
   */
  private String getSummarizedString(String desc) {
    if (desc == null)
      return null;

    Matcher m = SUMMARY_PATTERN.matcher(desc);
    boolean found = m.lookingAt();

    if (found) {
      if (m.group(1) != null)
        return desc.substring(0, m.start(1) + 1);
      else if (m.group(2) != null)
        return desc.substring(0, m.end(2));
      else if (m.group(3) != null)
        return desc.substring(0, m.start(3));
      return desc;
    }

    return desc;
  }

  /**
   * The document listener is attached only while the field has focus. Programmatic setText on an
   * unfocused field therefore never restarts keyTimer, and losing focus cancels a pending search.
   */
  private void configureSearchField(final JTextField inField) {
    inField.setForeground(dimmedForeground);
    inField.setText("Search");

    inField.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
        // clear the placeholder text and restore the normal color
        String query = inField.getText();
        if (query.trim().equals(SEARCH)) {
          inField.setForeground(originalForeground);
          inField.setText("");
        }

        inField.getDocument().addDocumentListener(CatalogController.this);
      }

      public void focusLost(FocusEvent e) {
        inField.getDocument().removeDocumentListener(CatalogController.this);
        if (inField.getText().trim().equals("")) {
          inField.setForeground(dimmedForeground);
          inField.setText(SEARCH);
        }

        keyTimer.stop();
      }
    });
  }

  /**
   * All three edit kinds restart the same debounce.
   */
  public void changedUpdate(DocumentEvent e) {
    if (listening)
      keyTimer.restart();
  }

  public void insertUpdate(DocumentEvent e) {
    if (listening)
      keyTimer.restart();
  }

  public void removeUpdate(DocumentEvent e) {
    if (listening)
      keyTimer.restart();
  }
}
