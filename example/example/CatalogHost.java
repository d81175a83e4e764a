/*
 * Example: plays the part of the player that hosts the catalog, and no more. It shows the catalog
 * in a window with Back and More buttons, prints what the catalog hands over, and opens the
 * purchase of a title whose descriptor names a provisioning product. It is also the purchase's
 * handler, with its data kept by the DatabaseAdapter stand-in, and with a cover page the nav
 * button controller, which shows and hides Back and More and launches the cover page's app links.
 */
package example;

import com.renverel.adapter.DatabaseAdapter;
import com.renverel.catalog.Catalog;
import com.renverel.catalog.CatalogController;
import com.renverel.catalog.CatalogPanel;
import com.renverel.catalog.purchase.ShoppingCart;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CatalogHost implements ActionListener {
    private CatalogController controller;
    private final JButton back = new JButton("Back");
    private final JButton more = new JButton("More");
    private Properties appProperties;
    private JFrame purchaseWindow;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new CatalogHost().show();
            }
        });
    }

    public void show() {
        CatalogPanel panel = new CatalogPanel();
        controller = new CatalogController(new Catalog(), panel, this);
        if (panel.hasCoverPage()) {
            panel.setNavButtonController(this);
        }
        controller.setButtons(back, more);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(more);
        // one page of two columns of spots, and a little room on either side
        panel.setPreferredSize(new Dimension(414, 430));

        JFrame frame = new JFrame("Catalog");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }

    /** A launch from the catalog: the command is the title's descriptor URL. */
    public void actionPerformed(ActionEvent e) {
        String descriptor = e.getActionCommand();
        System.out.println("Launch: " + descriptor);
        try {
            Properties properties = new Properties();
            InputStream in = new URL(descriptor).openStream();
            properties.load(in);
            in.close();
            if (properties.getProperty("MPP-Handango-Product-ID") != null
                    || properties.getProperty("MPP-Bango-Product-ID") != null) {
                purchase(properties);
                return;
            }
        } catch (Exception ex) {
            System.err.println("Could not read the descriptor " + descriptor + ": " + ex);
        }
        // the title has run, and the player is back in the catalog
        controller.updateButtonState();
    }

    /** An app link of the cover page, launched as a spot click is. */
    public void openAppURL(String url) {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, url));
    }

    // The nav button controller (see CatalogPanel.setNavButtonController)

    public void showLeftNavButton() {
        back.setVisible(true);
    }

    public void hideLeftNavButton() {
        back.setVisible(false);
    }

    public void showRightNavButton() {
        more.setVisible(true);
    }

    public void hideRightNavButton() {
        more.setVisible(false);
    }

    private void purchase(Properties properties) throws Exception {
        appProperties = properties;
        ShoppingCart cart = new ShoppingCart(this);
        System.out.println("Purchase through " + cart.getProvisioningServer() + ", price "
                + cart.getPurchasePrice() + ", purchasable " + cart.isPurchasable());
        JPanel panel = cart.purchase();
        purchaseWindow = new JFrame("Buy " + properties.getProperty("MIDlet-Name"));
        purchaseWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        purchaseWindow.addWindowListener(new WindowAdapter() {
            // closed by its close box rather than the form's Close: back to the catalog all the same
            public void windowClosing(WindowEvent e) {
                controller.updateButtonState();
            }
        });
        purchaseWindow.getContentPane().add(panel);
        purchaseWindow.setSize(new Dimension(460, 680));
        purchaseWindow.setVisible(true);
    }

    public void showInternalViewer(String uri) {
        System.out.println("Internal viewer: " + uri);
    }

    // The purchase's handler (see ShoppingCart)

    public Properties getAppProperties() {
        return appProperties;
    }

    public Class getMIDletClass() {
        return null;
    }

    public void openURL(String url) {
        System.out.println("Open: " + url);
    }

    public void priceChange(String price) {
        System.out.println("Price: " + price);
    }

    public void transactionComplete() {
        System.out.println("Transaction complete");
        if (purchaseWindow != null) {
            purchaseWindow.dispose();
        }
        controller.updateButtonState();
    }

    public CatalogController getCatalogController() {
        return controller;
    }

    public boolean putObjectInDatabase(String key, Object value) {
        return DatabaseAdapter.writeObject(value, key);
    }

    public Object getObjectFromDatabase(String key) {
        return DatabaseAdapter.readObject(key);
    }

    public void removeObjectFromDatabase(String key) {
        DatabaseAdapter.writeObject(null, key);
    }
}
