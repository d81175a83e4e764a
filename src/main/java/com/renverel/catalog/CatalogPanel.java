package com.renverel.catalog;

import com.renverel.catalog.purchase.PurchasePanel;
import com.sixlegs.image.png.PngImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.StyleSheet;

/**
 * The master panel for a catalog.  Other panels contained within this panel
 * view the catalog content from various perspectives.
 */
public class CatalogPanel extends JPanel implements ActionListener, HyperlinkListener {
    public ToolPanel toolPanel;
    public ShowcasePanel showcasePanel;
    public JPanel filterPanel;
    public JScrollPane outerPanel;

    private JTextPane coverPagePanel;
    private boolean coverPageShowing;
    private Object navButtonController;
    private CustomHTMLEditorKit htmlKit;
    private CatalogController catalogController;

    /**
     * Items per page used when no catalog size was supplied.
     */
    private final int PAGE = 8;

    private int visiblePanelIndex;

    private int spotCount;
    private ColumnPanel lastPanel;

    private NavPanel topNavPanel;
    private NavPanel bottomNavPanel;

    private Image backgroundImage;

    private Dimension catalogSize;
    /**
     * A value of -1 (or null for pageWidth) means "not yet calculated"; the getters fill these in
     * lazily through calculatePageInformation.
     */
    private int itemsPerPage = -1;
    private int columnsPerPage = -1;
    private Integer pageWidth = null;

    private boolean initialized = false;

    private Timer timer;
    private int destinationX;

    private static final int SCROLL_DELAY = 50;
    private static Insets outerPanelMargins = null;
    private static String titleName = "item";

    static {
        // Pull out the margins of the catalog content panel from the properties file.
        String marginProperty = System.getProperty("mpp.catalog.content.margins");
        if (marginProperty != null) {
            try {
                String[] values = marginProperty.split(",");
                // The property is read as top,left,bottom,right. Fewer than four values or a
                // non-number raises an exception, which the catch turns into the fallback below.
                outerPanelMargins = new Insets(Integer.parseInt(values[0]), // top
                        Integer.parseInt(values[1]), // left
                        Integer.parseInt(values[2]), // bottom
                        Integer.parseInt(values[3])); // right
            } catch (Exception e) {
                System.err.println("Error: Failed to parse the 'MPP-Catalog-Content-Margins' property " +
                        "from the skin properties file.  This property should be in the format: " +
                        "'top,left,bottom,right'.");
                outerPanelMargins = null;
            }
        }
        // After this point outerPanelMargins is never null, so the layout code reads it without
        // checks.
        if (outerPanelMargins == null) {
            outerPanelMargins = new Insets(0, 0, 0, 0);
        }

        String property = System.getProperty("mpp.catalog.item.name");
        if (property != null) {
            titleName = property;
        }
    }

    private boolean useGradientBackground = false;
    private Image gradientImage = null;

    /**
     * Constructor.
     */
    public CatalogPanel() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param catalogSize the size of the drawable region of the catalog applet.
     */
    public CatalogPanel(Dimension catalogSize) {
        super();

        setOpaque(false);

        toolPanel = new ToolPanel();
        filterPanel = new FilterPanel();
        timer = new Timer(SCROLL_DELAY, this);
        bottomNavPanel = new NavPanel(this);
        // The top nav panel exists only in the EA configuration. Everywhere else it is null, so
        // every use of it checks for null first.
        if (Catalog.isEaAltConfig()) {
            topNavPanel = new NavPanel(this);
        } else {
            topNavPanel = null;
        }
        backgroundImage = null;
        this.catalogSize = catalogSize;
        navButtonController = null;

        // Must run after catalogSize is assigned, because initLayout chooses its layout from
        // getPageWidth().
        initLayout();
    }

    /**
     * Initializes the complete set of visual components in the catalog panel.
     */
    public void initLayout() {
        setBorder(new EmptyBorder(0, 0, 0, 0));

        if (Catalog.isEaAltConfig()) {
            URL url = getClass().getResource("/ea-catalog/skin/gradient.png");
            if (url != null) {
                try {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    gradientImage = toolkit.createImage(url);
                    // The width may be -1 while the image is still loading.
                    gradientImage.getWidth(null); // to initiate the loading
                } catch (Exception e) {
                    System.err.println("Error: Failed to load the gradient image for the ea-catalog skin.");
                    e.printStackTrace();
                    gradientImage = null;
                }
            }
        }

        outerPanel = new JScrollPane() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (useGradientBackground && gradientImage != null) {
                    // Tiles the gradient across the top edge, one copy per image width. A 40-pixel
                    // image on a 200-pixel pane is drawn 5 times. Until the image reports its
                    // width nothing is drawn, and the pane is repainted once it is loaded.
                    int step = gradientImage.getWidth(this);
                    int destinationWidth = getWidth();
                    for (int x = 0; step > 0 && x < destinationWidth; x += step) {
                        g.drawImage(gradientImage, x, 0, null);
                    }
                }
            }
        };

        // Scroll bars are never shown; pages are changed only by moving the viewport position in
        // actionPerformed.
        outerPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        outerPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        outerPanel.setOpaque(false);
        outerPanel.setBorder(null);

        // The page width is positive only when a catalog size was given. A null size yields 0 and
        // selects the BorderLayout branch.
        if (getPageWidth() > 0) {
            // Limit the width where the layout manager will honor the preferred size.
            outerPanel.setMinimumSize(new Dimension(getPageWidth(), 10));

            // Stack the tool panel, the optional top nav panel, the content and the
            // bottom nav panel vertically.
            int gridy = 0;
            setLayout(new GridBagLayout());
            add(toolPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            if (Catalog.isEaAltConfig()) {
                add(topNavPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                // In the EA configuration the right margin becomes a border and the content fills
                // both ways. Otherwise the right margin is an inset and the fill is vertical only,
                // so the width stays at the minimum set above.
                outerPanel.setBorder(new EmptyBorder(0, 0, 0, outerPanelMargins.right));
                add(outerPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(outerPanelMargins.top, outerPanelMargins.left, 0, 0), 0, 0));
            } else {
                add(outerPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(outerPanelMargins.top, outerPanelMargins.left, 0, outerPanelMargins.right), 0, 0));
            }
            // The bottom margin is added as internal vertical padding of the nav panel rather than
            // as an inset.
            add(bottomNavPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, outerPanelMargins.bottom));
        } else {
            // Assume the catalog may be any size and will entirely fill the area set aside
            // within the containing page.
            setLayout(new BorderLayout());
            add(bottomNavPanel, BorderLayout.SOUTH);
            add(outerPanel, BorderLayout.CENTER);
            add(toolPanel, BorderLayout.NORTH);
        }

        // The showcase must exist before didStartPopulating, which clears it and moves its
        // viewport.
        showcasePanel = new ShowcasePanel();

        outerPanel.setViewportView(showcasePanel);
        outerPanel.getViewport().setOpaque(false);

        didStartPopulating();
        didFinishPopulating();

        initCoverPagePanel();
        coverPageShowing = false;
        // The cover page is shown at start-up only when its resource loaded; otherwise the catalog
        // pages show directly.
        if (coverPagePanel != null) {
            NetworkUtility.ping("catalog", "showcase", "showcase");
            displayCoverPage(true);
        }

        // Move the viewport explicitly to the top-left position once the
        // pending layout work is done.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                outerPanel.getViewport().setViewPosition(new Point(0, 0));
            }
        });

        return;
    }

    /**
     * Controls the display of the cover page, if one is available.
     *
     * @param value true to display the cover page; false to display the catalog.
     */
    public void displayCoverPage(boolean value) {
        // Without a cover page this is a no-op in both directions.
        if (coverPagePanel == null) {
            return;
        }

        if (value) {
            if (!coverPageShowing) {
                // The coverPageShowing guard makes repeated calls with the same value do nothing.
                outerPanel.getViewport().removeAll();
                outerPanel.setViewportView(coverPagePanel);
                bottomNavPanel.setVisible(false);
                if (topNavPanel != null) {
                    topNavPanel.setVisible(false);
                }
                if (navButtonController != null) {
                    try {
                        // LEFT is the previous-page button; any other value means next page.
                        // Both stay disabled while the cover page is up.
                        enableNavButton(SwingConstants.LEFT, false);
                        enableNavButton(SwingConstants.RIGHT, false);
                    } catch (Exception e) {
                        System.err.println("Error: Failed to notify the nav button controller: " + e.getMessage());
                    }
                }
                if (Catalog.isEaAltConfig()) {
                    useGradientBackground = true;
                }
                coverPageShowing = true;
            }
        } else {
            if (coverPageShowing) {
                outerPanel.getViewport().removeAll();
                outerPanel.setViewportView(showcasePanel);
                bottomNavPanel.setVisible(true);
                if (topNavPanel != null) {
                    topNavPanel.setVisible(true);
                }
                coverPageShowing = false;
                if (navButtonController != null) {
                    try {
                        // When returning to the catalog, the buttons are restored from the current
                        // page index.
                        enableNavButton(SwingConstants.LEFT, hasPreviousPage());
                        enableNavButton(SwingConstants.RIGHT, hasNextPage());
                    } catch (Exception e) {
                        System.err.println("Error: Failed to notify the nav button controller: " + e.getMessage());
                    }
                }
                if (Catalog.isEaAltConfig()) {
                    useGradientBackground = false;
                }
            }
        }
    }

    /**
     * Enables or disables a navigation button.  If the navigation buttons cannot
     * be controlled, this method will do nothing.
     *
     * @param navButton SwingConstants.LEFT for the previous-page (left) button; any other value
     *                  for the next-page (right) button.
     * @param enabled   true to enable the requested button; false to disable it.
     */
    public void enableNavButton(int navButton, boolean enabled) {
        // In the EA configuration the nav panels handle the buttons themselves, and the reflective
        // controller is never called.
        if (Catalog.isEaAltConfig()) {
            bottomNavPanel.enableNavButton(navButton, enabled);
            if (topNavPanel != null) {
                topNavPanel.enableNavButton(navButton, enabled);
            }
            return;
        }
        if (navButtonController != null) {
            String method;
            if (enabled) {
                if (navButton == SwingConstants.LEFT) {
                    method = "showLeftNavButton";
                } else {
                    method = "showRightNavButton";
                }
            } else {
                if (navButton == SwingConstants.LEFT) {
                    method = "hideLeftNavButton";
                } else {
                    method = "hideRightNavButton";
                }
            }
            try {
                // Looks up a public no-argument method by name. Any lookup or invocation failure
                // is logged, not thrown.
                Method m = navButtonController.getClass().getMethod(method, (Class[]) null);
                m.invoke(navButtonController, (Object[]) null);
            } catch (Exception e2) {
                System.err.println("Error: Failed to notify the nav button controller: " + e2.getMessage());
            }
        }
    }

    /**
     * Retrieves the standard catalog controller.
     *
     * @return the catalog controller for the catalog.
     */
    public CatalogController getCatalogController() {
        return catalogController;
    }

    /**
     * Sets the standard catalog controller.  The catalog controller assists in
     * changing the page in the catalog and controlling the  enabled and visible
     * state of the navigation buttons.
     *
     * @param controller the catalog controller for the catalog.
     */
    public void setCatalogController(CatalogController controller) {
        catalogController = controller;
    }

    /**
     * Retrieves the current navigation button controller.
     *
     * @return the controller for the navigation buttons.  This may be null if
     *         no controller is available.
     */
    public Object getNavButtonController() {
        return navButtonController;
    }

    /**
     * Sets the current navigation button controller.  This may be any object
     * which implements the following methods:
     * <ul>
     * <li><code>public void showLeftNavButton()</code></li>
     * <li><code>public void hideLeftNavButton()</code></li>
     * <li><code>public void showRightNavButton()</code></li>
     * <li><code>public void hideRightNavButton()</code></li>
     * </ul>
     *
     * @param obj an object which implements the methods necessary to control
     *            the enabled and visible states of the navigation buttons.
     */
    public void setNavButtonController(Object obj) {
        navButtonController = obj;
    }

    /**
     * Intercepts an HTML hyperlink event.
     *
     * @param e the HTML hyperlink event.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (htmlKit != null) {
            htmlKit.hyperlinkUpdate(e);
        }
    }

    /**
     * Return a flag indicating whether the cover page is currently showing.
     *
     * @see #displayCoverPage(boolean)
     */
    public boolean isCoverPageShowing() {
        return coverPageShowing;
    }

    /**
     * Return a flag indicating whether the catalog provides a cover page.
     */
    public boolean hasCoverPage() {
        return coverPagePanel != null;
    }

    /**
     * Initializes the catalog's cover page panel.
     */
    private void initCoverPagePanel() {
        coverPagePanel = null;

        String resourceName = System.getProperty("mpp.catalog.cover.page");
        if (resourceName == null) {
            return;
        }

        InputStream in;
        String html = null;
        try {
            in = getClass().getResourceAsStream(resourceName);
            if (in == null) {
                System.err.println("Error: Failed to read the catalog cover page resource, " +
                        resourceName + ": resource not found");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // Decodes the bytes with the platform default charset.
            html = out.toString();
        } catch (IOException e) {
            System.err.println("Error: Failed to read the catalog cover page resource, " +
                    resourceName + ": " + e.getMessage());
        }
        // After a read failure there is no cover page, and htmlKit stays null, so hyperlinkUpdate
        // ignores events.
        if (html == null) {
            return;
        }

        // Default the CSS to match the default label for this platform.
        htmlKit = new CustomHTMLEditorKit(this);
        StyleSheet css = htmlKit.getStyleSheet();
        // The label is created only to read the platform's default label font.
        JLabel label = new JLabel();
        Font font = label.getFont();
        css.addRule("body { font-size : " + font.getSize() + "pt; }");
        css.addRule("body { font-family : " + font.getFamily().toLowerCase() + "; }");

        coverPagePanel = new JTextPane();
        PurchasePanel.fieldToLabel(coverPagePanel);
        coverPagePanel.setEditorKit(htmlKit);
        coverPagePanel.setContentType("text/html");
        coverPagePanel.addHyperlinkListener(this);
        coverPagePanel.setOpaque(false);
        coverPagePanel.setText(html);
    }

    /**
     * Set the font to be used by the UI elements in the catalog.
     *
     * @param f the font.
     */
    public void setFont(Font f) {
        // Can run before the nav panels exist, for example while the superclass constructor
        // installs the default font, hence the null checks.
        super.setFont(f);
        if (bottomNavPanel != null) {
            bottomNavPanel.getCountLabel().setFont(f);
        }
        if (topNavPanel != null) {
            topNavPanel.getCountLabel().setFont(f);
        }
    }

    /**
     * Set the font color to be used by the UI elements in the catalog.
     *
     * @param c the font color.
     */
    public void setFontColor(Color c) {
        bottomNavPanel.getCountLabel().setForeground(c);
        if (topNavPanel != null) {
            topNavPanel.getCountLabel().setForeground(c);
        }
    }

    /**
     * Sets the broad background image for the catalog as a whole.  Note that
     * this background image is different from the background image for the
     * individual spot panels.
     *
     * @param url the location of an image to be used for the background image.
     */
    public void setBackgroundURL(URL url) {
        try {
            // If both decoders fail, the previous background image is kept and both errors are
            // printed.
            backgroundImage = ImageIO.read(url);
        } catch (Throwable e) {
            try {
                PngImage pngImage = new PngImage(url.openStream());
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                backgroundImage = toolkit.createImage(pngImage);
            } catch (Throwable e2) {
                System.err.println("CatalogPanel.setBackgroundURL: still could not read: ");
                System.err.println(e);
                System.err.println(e2);
            }
        }
    }

    /**
     * Paint the components for this panel.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backgroundImage != null) {
            // Centers the image. When the image is larger than the panel the offset goes negative
            // and both sides are cropped equally, e.g. a 1000-pixel image on an 800-pixel panel
            // gives x = -100.
            int x = (this.getWidth() - backgroundImage.getWidth(null)) / 2;
            int y = (this.getHeight() - backgroundImage.getHeight(null)) / 2;
            g.drawImage(backgroundImage, x, y, null);
        }
    }

    /**
     * Return the maximum number of items that fit on one page of the catalog.
     */
    public int getItemsPerPage() {
        if (itemsPerPage < 0) {
            calculatePageInformation();
        }
        return itemsPerPage;
    }

    /**
     * Return the number of columns of items that fit on one page of the catalog.
     */
    public int getColumnsPerPage() {
        if (columnsPerPage < 0) {
            calculatePageInformation();
        }
        return columnsPerPage;
    }

    /**
     * Return the width used for each page of the catalog.
     */
    private int getPageWidth() {
        if (pageWidth == null) {
            calculatePageInformation();
        }
        return pageWidth;
    }

    /**
     * Calculate the page-related information for the catalog.
     */
    private void calculatePageInformation() {
        // Without a size, the defaults are 8 items, 2 columns and a page width of 0.
        if (catalogSize == null) {
            itemsPerPage = PAGE;
            columnsPerPage = 2;
            pageWidth = new Integer(0);
            return;
        }

        EntrySpot spot = new EntrySpot();
        Dimension spotSize = spot.getPreferredSize();

        // Example: catalog width 600, spot width 180 and side margins 10 + 10 give 600 / 200 = 3
        // columns. A height of 500 minus outer margins of 20, divided by 120 + 10 + 10, gives 3
        // rows, so 9 items per page.
        columnsPerPage = catalogSize.width /
                (spotSize.width + SpotPanel.getSpotPanelMargins().left + SpotPanel.getSpotPanelMargins().right);
        int rows = (catalogSize.height - (outerPanelMargins.top + outerPanelMargins.bottom)) /
                (spotSize.height + SpotPanel.getSpotPanelMargins().top + SpotPanel.getSpotPanelMargins().bottom);
        itemsPerPage = columnsPerPage * rows;

        // Only half of each spot's horizontal margins counts toward the page width: 3 * (180 + 20
        // / 2) = 570.
        pageWidth = new Integer(columnsPerPage *
                (spotSize.width + (SpotPanel.getSpotPanelMargins().left +
                        SpotPanel.getSpotPanelMargins().right) / 2));
        if (Catalog.isMPPAltConfig()) {
            // The MPP configuration gets a slightly wider page.
            pageWidth += 5;

        }

    }

    /**
     * Adds a spot panel to the catalog.
     *
     * @param spot the spot panel being added.
     */
    public void addSpot(SpotPanel spot) {
        // A new column panel, one per page, starts whenever the count is a multiple of the page
        // size, including the very first spot. This needs at least one item per page, otherwise
        // the modulo divides by zero.
        if (spotCount % getItemsPerPage() == 0) {
            addColumnPanel();
        }
        // The count is incremented after the check so the check sees the number of spots added so
        // far.
        spotCount++;
        lastPanel.addSpot(spot);
        updateCountLabel();
    }

    /**
     * Sets a flag indicating whether the catalog has been fully initialized with
     * items and updated UI controls.
     *
     * @param value true if the catalog has been initialized; false otherwise.
     */
    public void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * Returns the number of spots currently contained in the catalog.  This
     * is the total number of spots for the entire catalog, not the number of
     * spots on the active page.
     */
    public int getSpotCount() {
        return spotCount;
    }

    /**
     * Returns the name used as the base for titling or labeling each spot in
     * the catalog.
     */
    public String getTitleName() {
        return titleName;
    }

    /**
     * Returns a flag indicating whether the catalog has been fully initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the index of the catalog panel that should currently be visible.
     */
    public int getVisiblePanelIndex() {
        return visiblePanelIndex;
    }

    /**
     * Updates the display of the count labels in the nav panels.
     */
    public void updateCountLabel() {
        if (bottomNavPanel != null) {
            bottomNavPanel.updateCountLabel();
        }
        if (topNavPanel != null) {
            topNavPanel.updateCountLabel();
        }
    }

    /**
     * Adds a column panel to the catalog.  A column panel may appear as its
     * own page or may be scrolled onto the page as part of a multi-column
     * array of column panels.
     */
    private void addColumnPanel() {
        lastPanel = new ColumnPanel("", "", getItemsPerPage(), getColumnsPerPage());
        showcasePanel.add(lastPanel);
    }

    /**
     * Callback notifying the catalog that spot population is about to begin.
     * Since the act of adding spots will automatically create column panels,
     * the only thing necessary to handle here is removing the existing spots
     * and returning the viewport to the first page.
     */
    public void didStartPopulating() {
        // Returns to the first page. Column panels are recreated as spots are added.
        spotCount = 0;
        visiblePanelIndex = 0;
        showcasePanel.removeAll();
        outerPanel.getViewport().setViewPosition(new Point(0, 0));
    }

    /**
     * Callback notifying the catalog that spot population is finished.
     */
    public void didFinishPopulating() {
        // Sizing the showcase explicitly lets the viewport move to later pages before a layout
        // pass has happened.
        showcasePanel.setSize(showcasePanel.getPreferredSize());
        updateCountLabel();
    }

    /**
     * Return a flag indicating whether the catalog has a next page.
     */
    public boolean hasNextPage() {

        // The showcase holds one component per page, so its component count is the page count.
        return visiblePanelIndex + 1 < showcasePanel.getComponentCount();

    }

    /**
     * Advance the showcase to the next page in the catalog.
     */
    public void nextPage() {
        if (hasNextPage()) {
            Component panels[] = showcasePanel.getComponents();
            // The index is advanced before the lookup. setCatalogController must have been called
            // before paging.
            scrollToComponent(panels[++visiblePanelIndex]);
            catalogController.updateButtonState();
        }
    }

    /**
     * Return a flag indicating whether the catalog has a previous page.
     */
    public boolean hasPreviousPage() {
        return visiblePanelIndex > 0;

    }

    /**
     * Return the catalog to the previous page.
     */
    public void previousPage() {
        if (hasPreviousPage()) {
            Component panels[] = showcasePanel.getComponents();
            scrollToComponent(panels[--visiblePanelIndex]);
            catalogController.updateButtonState();
        }
    }

    /**
     * Returns the current catalog page number.  Page numbers start at 1, making
     * this more useful when you want to display it to a user.
     */
    public int getPageNumber() {
        return visiblePanelIndex + 1;
    }

    /**
     * Scrolls the viewport area to show the indicated component.
     * Note that this implementation only works with horizontal scrolling.
     */
    private void scrollToComponent(Component component) {
        // Stops 4 pixels left of the page, clamped so the position never goes below 0.
        destinationX = Math.max(0, component.getX() - 4);
        timer.start();
    }

    /**
     * Scrolls the catalog panel horizontally using an animated movement.  This
     * is a timer event listener called on a regular interval until the catalog
     * panel is at the designated horizontal position.
     */
    public void actionPerformed(ActionEvent e) {
        // Try to be a little fancy and eases into the destination position
        // rather than instantly popping to that position.
        Point p;
        p = outerPanel.getViewport().getViewPosition();
        // Halves the remaining distance each 50 ms tick. From 0 to 600 the positions are 300, 450,
        // 525, 562, 581, 590, 595, 597, 598, then a snap to 600. The truncating division also
        // converges when moving left.
        int x = p.x + (destinationX - p.x) / 2;
        if (Math.abs(x - destinationX) < 2) {
            x = destinationX;
            timer.stop();
            // The count label is refreshed only once the movement has finished.
            updateCountLabel();
        }
        outerPanel.getViewport().setViewPosition(new Point(x, 0));
    }
}
