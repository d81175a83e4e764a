/*
 * Works the purchase form that ShoppingCart.purchase builds, through its Swing fields on the event
 * thread, against a StandInServer started and stopped around each test. The first test walks the
 * chained carrier, manufacturer and model combos, the required-field check, a declined purchase
 * POST, closing, and the details a second cart for the same host brings back, then clears them.
 * The second test checks that ButtonPanel gives its buttons equal widths. The default locale is
 * set to US so the price formats as $4.99.
 */
package com.renverel.catalog.purchase;

import static com.renverel.catalog.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class PurchasePanelTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        Locale.setDefault(Locale.US);
        server = new StandInServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Collects each item's toString so a combo's contents compare as one list string.
     */
    private static List<String> items(JComboBox combo) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i).toString());
        }
        return items;
    }

    /**
     * Scans the whole request log for a purchase POST, so once one is sent it stays true for the
     * rest of the test.
     */
    private boolean purchaseSent() {
        return server.getLog().toString().contains("POST /handango/purchase");
    }

    @Test
    public void buysAHandangoTitleThroughTheForm() throws Exception {
        final TestHost host = new TestHost("MPP-Handango-Product-ID", "1001");
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                PurchasePanel form = (PurchasePanel) new ShoppingCart(host).purchase();
                assertEquals("Gem Quest", form.nameLabel.getText());
                assertEquals("$4.99", form.priceLabel.getText());
                // Each combo's choices follow the one before: choosing a carrier fills the
                // manufacturers, choosing a manufacturer fills the models.
                assertEquals("[Cingular, T-Mobile, AT&T]", items(form.carrierCombo).toString());
                form.carrierCombo.setSelectedItem("Cingular");
                assertEquals("[LG, Nokia, Samsung, Sony Ericsson]", items(form.manufacturerCombo).toString());
                form.manufacturerCombo.setSelectedItem("Nokia");
                assertEquals("[6230, 6600]", items(form.modelCombo).toString());
                form.modelCombo.setSelectedIndex(1);
                // By the time a model is chosen, device info is already in the host's database.
                assertTrue(host.database.containsKey("deviceInfo"));

                JButton buy = (JButton) form.buttonPanel.getButton("Buy");
                buy.doClick();
                // With the form empty, Buy stops at the first missing field and sends nothing.
                assertEquals("Please fill in: First name", form.messageLabel.getText());
                assertFalse(purchaseSent());

                form.firstNameField.setText("Ada");
                form.lastNameField.setText("Lovelace");
                form.address1Field.setText("1 Main St");
                form.cityField.setText("Springfield");
                form.stateField.setText("IL");
                form.zipCodeField.setText("62701");
                form.eMailField.setText("ada@example.org");
                form.phoneNumberField.setText("15551234567");
                form.cardTypeCombo.setSelectedItem("Visa");
                form.cardNumberField.setText("4111111111111111");
                form.expirationMonthField.setText("12");
                form.expirationYearField.setText("2029");
                // Ticking both store boxes has the cart keep the buyer's details and card for
                // later carts.
                form.storeUserInfoBox.doClick();
                form.storePaymentInfoBox.doClick();
                buy.doClick();
                // The message carries the server's decline, and the request did go out.
                assertTrue(form.messageLabel.getText(), form.messageLabel.getText().contains("Payment declined"));
                assertTrue(purchaseSent());

                ((JButton) form.buttonPanel.getButton("Close")).doClick();
                // Close reports the transaction as complete to the host.
                assertTrue(host.transactionComplete);

                // A new cart for the same host restores the stored name, the card masked to its
                // last four digits, and the chosen model.
                PurchasePanel again = (PurchasePanel) new ShoppingCart(host).purchase();
                assertEquals("Ada", again.firstNameField.getText());
                assertEquals("XXXXXXXXXXXX1111", again.cardNumberField.getText());
                assertEquals("6600", again.modelCombo.getSelectedItem().toString());

                ((JButton) again.buttonPanel.getButton(ButtonPanel.CLEAR_ALL)).doClick();
                // CLEAR_ALL empties the fields, deselects the card type and unticks storing
                // payment details.
                assertEquals("", again.firstNameField.getText());
                assertEquals("", again.cardNumberField.getText());
                assertNull(again.cardTypeCombo.getSelectedItem());
                assertFalse(again.storePaymentInfoBox.isSelected());
                return null;
            }
        });
    }

    @Test
    public void theButtonPanelGivesEveryButtonTheWidestWidth() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // Three labels of different lengths; after layout at preferred size every button
                // has the width of the widest, Clear All, which is more than a lone OK button
                // would need.
                ButtonPanel panel = new ButtonPanel(new String[] {"OK", "Clear All", "No"});
                panel.setSize(panel.getPreferredSize());
                panel.doLayout();
                int width = panel.getButton("Clear All").getWidth();
                for (Component button : panel.getComponents()) {
                    assertEquals(width, button.getWidth());
                }
                assertTrue(width > new JButton("OK").getPreferredSize().width);
                return null;
            }
        });
    }
}
