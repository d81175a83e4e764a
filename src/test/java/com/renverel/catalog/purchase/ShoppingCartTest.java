/*
 * Calls ShoppingCart directly, without clicking its form, against a StandInServer that is
 * restarted for each test and logs every request. filledCart builds the form on the event thread
 * and then fills in a buyer through setters; the tests complete purchases and check receipts, the
 * request log and what a later cart for the same host restores. One test swaps in a server whose
 * isPaid override accepts every order, and the last buys through the HTML page a cart shows for a
 * product under the other product-ID key.
 */
package com.renverel.catalog.purchase;

import static com.renverel.catalog.TestSupport.onEdt;
import static com.renverel.catalog.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renverel.catalog.TestSupport;

import standin.StandInServer;

public class ShoppingCartTest {
    private static final String HANDANGO = "MPP-Handango-Product-ID";
    private StandInServer server;

    @BeforeClass
    public static void buyInTheUS() {
        Locale.setDefault(Locale.US);
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A cart for Gem Quest with the buyer's phone, details and card filled in. */
    static ShoppingCart filledCart(TestHost host) throws Exception {
        final ShoppingCart cart = new ShoppingCart(host);
        onEdt(new Callable<JPanel>() {
            public JPanel call() throws Exception {
                // purchase builds Swing components, so it runs on the event thread; the setters
                // that follow run on the test thread.
                return cart.purchase();
            }
        });
        cart.setCarrier("Cingular");
        cart.setManufacturer("Nokia");
        // The first model listed for the chosen carrier and manufacturer is taken; later checks
        // show it as 6230 and send it as deviceID=101.
        cart.setModel((Device) cart.getModelForCarrierAndManufacturer("Cingular", "Nokia").get(0));
        cart.setFirstName("Ada");
        cart.setLastName("Lovelace");
        cart.setAddress1("1 Main St");
        cart.setCity("Springfield");
        cart.setState("IL");
        cart.setZipCode("62701");
        cart.setEMailAddress("ada@example.org");
        cart.setPhoneNumber("15551234567");
        cart.setCreditCardType("Visa");
        cart.setCreditCardNumber("4111111111111111");
        cart.setExpirationMonth("12");
        cart.setExpirationYear("2029");
        return cart;
    }

    @Test
    public void reportsTheServicePriceAndPurchasabilityOfAHandangoTitle() {
        // Product 1001 on its own is purchasable at $4.99; adding 9999 to the list makes the cart
        // not purchasable, and a product under the other ID key selects the other provisioning
        // server.
        ShoppingCart cart = new ShoppingCart(new TestHost(HANDANGO, "1001"));
        assertEquals(ShoppingCart.HANDANGO_PROVISIONING_SERVER, cart.getProvisioningServer());
        assertEquals("$4.99", cart.getPurchasePrice());
        assertTrue(cart.isPurchasable());

        assertFalse(new ShoppingCart(new TestHost(HANDANGO, "1001, 9999")).isPurchasable());
        assertEquals(ShoppingCart.BANGO_PROVISIONING_SERVER,
            new ShoppingCart(new TestHost("MPP-Bango-Product-ID", "B2001")).getProvisioningServer());
    }

    @Test
    public void anUnpaidPurchaseIsRetriedUnderTheSameOrderID() throws Exception {
        ShoppingCart cart = filledCart(new TestHost(HANDANGO, "1001"));
        // The server declines unpaid orders; a second completePurchase keeps the same order ID and
        // marks its request resend=true.
        OrderReceipt first = cart.completePurchase();
        assertFalse(first.isSuccessful());
        assertEquals("Payment declined: this stand-in takes no payments.", first.getResponseMessage());

        OrderReceipt retry = cart.completePurchase();
        assertEquals(first.getMPPOrderID(), retry.getMPPOrderID());
        String lastRequest = server.getLog().get(server.getLog().size() - 1);
        assertTrue(lastRequest, lastRequest.contains("resend=true"));
        assertTrue(lastRequest, lastRequest.contains("deviceID=101"));
    }

    @Test
    public void aPaidPurchaseGetsItsReceiptAndConfirmationEmail() throws Exception {
        // The running server is replaced by one whose isPaid override accepts every order; the
        // @After method stops this replacement.
        server.stop();
        server = new StandInServer() {
            protected boolean isPaid(Map<String, String> order) {
                return true;
            }
        };
        server.start();

        ShoppingCart cart = filledCart(new TestHost(HANDANGO, "1001"));
        OrderReceipt receipt = cart.completePurchase();
        assertTrue(receipt.isSuccessful());
        // The reference and the download URL are both derived from the order ID, so they confirm
        // the order made the round trip.
        assertEquals("REF-" + receipt.getMPPOrderID(), receipt.getOrderReferenceID());
        PurchasedProduct product = (PurchasedProduct) receipt.getPurchasedProducts().get(0);
        assertEquals("1001", product.getID());
        assertEquals("http://localhost:8765/files/download/" + receipt.getOrderReferenceID() + "/1001",
            product.getFileDownloadURL());
        final String key = product.getProductKey();
        // The confirmation e-mail is sent in the background, so the test polls for a POST carrying
        // the product key and the phone number formatted as 1 555 123 4567.
        waitFor("the confirmation e-mail", new Callable<Boolean>() {
            public Boolean call() {
                for (String request : server.getLog()) {
                    if (request.startsWith("POST /email/ada@example.org ") && request.contains("productRegKey=" + key)
                            && request.contains("phoneNumber=1 555 123 4567")) {
                        return true;
                    }
                }
                return false;
            }
        });

        // the next purchase is a new order, not a retry of this one
        assertTrue(cart.completePurchase().isSuccessful());
        // The last request must be a new purchase with resend=false, showing that a successful
        // order ends the retry.
        String next = server.getLog().get(server.getLog().size() - 1);
        assertTrue(next, next.startsWith("POST /handango/purchase") && next.contains("resend=false"));
    }

    @Test
    public void keepsMasksOrRemovesTheBuyersDataAsChosen() throws Exception {
        TestHost host = new TestHost(HANDANGO, "1001");
        ShoppingCart cart = filledCart(host);
        // With both store flags on, the next cart loads the name, the card and the model; the card
        // is masked only in its display form.
        cart.setStoreUserInfo(true);
        cart.setStorePaymentInfo(true);
        cart.completePurchase();

        ShoppingCart next = new ShoppingCart(host);
        assertEquals("Ada", next.getFirstName());
        assertEquals("XXXXXXXXXXXX1111", next.getDisplayCreditCardNumber());
        assertEquals("4111111111111111", next.getCreditCardNumber());
        assertEquals("6230", next.getModel().getModel());

        // Turning payment storing off and closing drops the card for later carts but keeps the
        // name; clearUserInfo then removes the name as well.
        next.setStorePaymentInfo(false);
        next.close();
        assertTrue(host.transactionComplete);
        ShoppingCart last = new ShoppingCart(host);
        assertNull(last.getCreditCardNumber());
        assertFalse(last.isStorePaymentInfo());
        assertEquals("Ada", last.getFirstName());

        last.clearUserInfo();
        assertNull(new ShoppingCart(host).getFirstName());
    }

    /**
     * Depth-first search for a button by its text, where TestSupport.find only matches by type.
     */
    private static JButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aBangoTitleIsBoughtOnTheServicesPage() throws Exception {
        final TestHost host = new TestHost("MPP-Bango-Product-ID", "B2001");
        final ShoppingCart cart = new ShoppingCart(host);
        final JPanel panel = onEdt(new Callable<JPanel>() {
            public JPanel call() throws Exception {
                return cart.purchase();
            }
        });
        // The HTML panel loads its page in the background, so the test waits until a Buy button
        // appears inside it.
        assertTrue(panel instanceof HTMLPurchasePanel);
        waitFor("the purchase page", new Callable<Boolean>() {
            public Boolean call() {
                return button(panel, "Buy") != null;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                // The phone number goes into the first text field inside the page's editor pane.
                TestSupport.find(TestSupport.find(panel, JEditorPane.class), JTextField.class).setText("07700900123");
                button(panel, "Buy").doClick();
                return null;
            }
        });
        final JEditorPane page = TestSupport.find(panel, JEditorPane.class);
        waitFor("the stand-in's answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server's reply is shown in the same editor pane; the test waits until its
                // text says the number was not charged.
                return page.getDocument().getText(0, page.getDocument().getLength()).contains("07700900123 was not charged");
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                // Close is found inside the reply page, and clicking it reports the transaction as
                // complete to the host.
                button(page, "Close").doClick();
                return null;
            }
        });
        assertTrue(host.transactionComplete);
    }
}
