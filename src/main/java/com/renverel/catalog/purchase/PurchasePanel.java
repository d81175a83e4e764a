/*
 * Builds a Swing purchase form in initLayout, then loads it from the ShoppingCart in initData. The
 * country, carrier, manufacturer and model lists form a cascade: each fill method reloads its list
 * from the choice above it and then calls the next one down. actionPerformed sends user choices
 * back to the cart and triggers the matching refill. The updating flag makes it ignore the events
 * that these code-driven fills fire. buy checks the required fields, copies the form into the cart
 * and calls completePurchase. showReceipt then renders the outcome below the form.
 */
package com.renverel.catalog.purchase;

import com.renverel.catalog.Catalog;
import com.renverel.catalog.NetworkUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * The form through which a buyer purchases a Handango product: the product, the buyer's country
 * and phone, details and card, and the answer of the provisioning service.
 */
public class PurchasePanel extends JPanel implements ActionListener {
    public static final float DEFAULT_FONT_SIZE = 11f;

    /**
     * Button labels that actionPerformed also compares with each event's action command to tell
     * the buttons apart.
     */
    private static final String BUY = "Buy";
    private static final String CLOSE = "Close";

    private final ShoppingCart cart;
    /**
     * The point size that applyFontSize gives every component of the panel.
     */
    private final float fontSize;
    /** Set while the lists are filled by code, so that their events are not the buyer's. */
    private boolean updating = false;

    JLabel nameLabel = new JLabel();
    JLabel priceLabel = new JLabel();
    JLabel descriptionLabel = new JLabel();
    JComboBox countryCombo = new JComboBox();
    JComboBox carrierCombo = new JComboBox();
    JComboBox manufacturerCombo = new JComboBox();
    JComboBox modelCombo = new JComboBox();
    JTextField firstNameField = new JTextField(16);
    JTextField lastNameField = new JTextField(16);
    JTextField address1Field = new JTextField(16);
    JTextField address2Field = new JTextField(16);
    JTextField cityField = new JTextField(16);
    JTextField stateField = new JTextField(16);
    JTextField zipCodeField = new JTextField(16);
    JTextField eMailField = new JTextField(16);
    JTextField phoneNumberField = new JTextField(16);
    /**
     * The card types are read once, when the panel is built.
     */
    JComboBox cardTypeCombo = new JComboBox(ShoppingCart.getCreditCardTypes().toArray());
    JTextField cardNumberField = new JTextField(16);
    JTextField expirationMonthField = new JTextField(3);
    JTextField expirationYearField = new JTextField(5);
    JCheckBox storeUserInfoBox = new JCheckBox("Remember my details");
    JCheckBox storePaymentInfoBox = new JCheckBox("Remember my card");
    JLabel messageLabel = new JLabel(" ");
    JPanel receiptPanel = new JPanel(new GridBagLayout());
    /**
     * Its three buttons report to actionPerformed, which identifies them only by action command.
     */
    ButtonPanel buttonPanel = new ButtonPanel(new String[] {ButtonPanel.CLEAR_ALL, BUY, CLOSE});

    /** The fields that Buy needs filled, by their labels. */
    private final Map required = new LinkedHashMap();

    /**
     * initLayout must run first, because initData fills components that initLayout has already
     * wired to this listener. initData guards those events with updating.
     */
    public PurchasePanel(ShoppingCart cart, float fontSize) {
        this.cart = cart;
        this.fontSize = fontSize;
        initLayout();
        initData();
    }

    /**
     * Makes the text component look like a label: not editable, transparent, without a border and
     * in the label's colors and font.
     */
    public static void fieldToLabel(JTextComponent pane) {
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        // Takes the background, foreground and font that the look and feel defines for labels.
        LookAndFeel.installColorsAndFont(pane, "Label.background", "Label.foreground", "Label.font");
    }

    private void initLayout() {
        // Column 0 holds labels and column 1 holds fields. Each add method takes the current row
        // and returns the next one, so rows stack in call order.
        JPanel form = new JPanel(new GridBagLayout());
        int row = 0;
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        form.add(nameLabel, constraints(0, row, 1));
        // row is only advanced after the price, so the name and price share the first row.
        form.add(priceLabel, constraints(1, row++, 1));
        form.add(descriptionLabel, constraints(0, row++, 2));

        row = addSection(form, row, "Your phone");
        // Country is not put in required, so buy never checks it. fillCarriers still needs it to
        // have a selection.
        row = addRow(form, row, "Country", countryCombo, false);
        row = addRow(form, row, "Carrier", carrierCombo, true);
        row = addRow(form, row, "Manufacturer", manufacturerCombo, true);
        row = addRow(form, row, "Model", modelCombo, true);

        row = addSection(form, row, "Your details");
        row = addRow(form, row, "First name", firstNameField, true);
        row = addRow(form, row, "Last name", lastNameField, true);
        row = addRow(form, row, "Address", address1Field, true);
        // The only optional text field, so buy accepts an empty second address line.
        row = addRow(form, row, "Address 2", address2Field, false);
        row = addRow(form, row, "City", cityField, true);
        row = addRow(form, row, "State", stateField, true);
        row = addRow(form, row, "ZIP code", zipCodeField, true);
        row = addRow(form, row, "E-mail", eMailField, true);
        row = addRow(form, row, "Phone number", phoneNumberField, true);

        row = addSection(form, row, "Your card");
        row = addRow(form, row, "Card type", cardTypeCombo, true);
        row = addRow(form, row, "Card number", cardNumberField, true);
        row = addRow(form, row, "Expiry month (MM)", expirationMonthField, true);
        row = addRow(form, row, "Expiry year (YYYY)", expirationYearField, true);
        form.add(storeUserInfoBox, constraints(0, row++, 2));
        form.add(storePaymentInfoBox, constraints(0, row++, 2));
        form.add(messageLabel, constraints(0, row++, 2));
        // showReceipt fills receiptPanel and showMessage empties it.
        form.add(receiptPanel, constraints(0, row++, 2));

        // Shows each Locale by its country name in US English. This matches the key initData sorts
        // by, so the list reads alphabetically.
        countryCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                Object shown = (value instanceof Locale) ? ((Locale) value).getDisplayCountry(Locale.US) : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        // These listeners also fire on the code's own addItem and setSelectedItem calls, which is
        // why actionPerformed checks updating first.
        countryCombo.addActionListener(this);
        carrierCombo.addActionListener(this);
        manufacturerCombo.addActionListener(this);
        modelCombo.addActionListener(this);
        storeUserInfoBox.addActionListener(this);
        storePaymentInfoBox.addActionListener(this);
        buttonPanel.addActionListener(this);
        receiptPanel.setOpaque(false);

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(8, 8, 4, 8));
        add(form, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Runs after every component has been added, so all of them get the size. Receipt rows
        // added later need their own call.
        applyFontSize(this);
    }

    private static GridBagConstraints constraints(int x, int y, int width) {
        // Only column 1 gets a horizontal weight, so the fields take all extra width. For example,
        // constraints(1, 3, 1) gives weightx 1.0, while constraints(0, row, 2) spans both columns
        // with weight 0.
        return new GridBagConstraints(x, y, width, 1, (x == 1) ? 1.0 : 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(1, 2, 1, 2), 0, 0);
    }

    private int addSection(JPanel form, int row, String title) {
        JLabel label = new JLabel(title);
        label.setBorder(new EmptyBorder(8, 0, 2, 0));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        form.add(label, constraints(0, row, 2));
        return row + 1;
    }

    private int addRow(JPanel form, int row, String label, JComponent field, boolean isRequired) {
        form.add(new JLabel(label), constraints(0, row, 1));
        form.add(field, constraints(1, row, 1));
        if (isRequired) {
            // required is a LinkedHashMap, so buy checks fields in layout order and names the
            // first empty one. It is keyed by label text, so a second row with the same label
            // would replace the first.
            required.put(label, field);
        }
        return row + 1;
    }

    private void applyFontSize(Container container) {
        Component[] components = container.getComponents();
        for (int i = 0; i < components.length; i++) {
            // deriveFont(float) changes only the size, so bold labels stay bold. The recursion
            // also reaches components nested inside containers.
            components[i].setFont(components[i].getFont().deriveFont(fontSize));
            if (components[i] instanceof Container) {
                applyFontSize((Container) components[i]);
            }
        }
    }

    private void initData() {
        // Keeps the selection events fired while loading from writing values back into the cart or
        // starting the cascade.
        updating = true;
        List countries = new ArrayList(Catalog.getSupportedCountries());
        // Sorts by the same US English name the renderer shows, so France comes before Germany.
        Collections.sort(countries, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Locale) a).getDisplayCountry(Locale.US).compareTo(((Locale) b).getDisplayCountry(Locale.US));
            }
        });
        for (Iterator i = countries.iterator(); i.hasNext();) {
            countryCombo.addItem(i.next());
        }
        Locale country = Catalog.getCountry();
        // When Catalog has no country yet, falls back to its default country.
        countryCombo.setSelectedItem((country != null) ? country : Catalog.getDefaultCountry());

        firstNameField.setText(cart.getFirstName());
        lastNameField.setText(cart.getLastName());
        address1Field.setText(cart.getAddress1());
        address2Field.setText(cart.getAddress2());
        cityField.setText(cart.getCity());
        stateField.setText(cart.getState());
        zipCodeField.setText(cart.getZipCode());
        eMailField.setText(cart.getEMailAddress());
        phoneNumberField.setText(cart.getPhoneNumber());
        cardTypeCombo.setSelectedItem(cart.getDisplayCreditCardType());
        // Shows the cart's display form of the number. buy compares the field against this same
        // value.
        cardNumberField.setText(cart.getDisplayCreditCardNumber());
        expirationMonthField.setText(cart.getExpirationMonth());
        expirationYearField.setText(cart.getExpirationYear());
        storeUserInfoBox.setSelected(cart.isStoreUserInfo());
        storePaymentInfoBox.setSelected(cart.isStorePaymentInfo());
        // Cleared before the fills, because fill sets and clears updating itself.
        updating = false;

        showProduct();
        // Starts the whole cascade, which loads carriers, then manufacturers, then models.
        fillCarriers();
    }

    private void showProduct() {
        Product product = cart.getProduct();
        nameLabel.setText(product.getName());
        priceLabel.setText(product.getPrice());
        String description = product.getLongDescription();
        // A null description becomes a single space so the label keeps its height. Otherwise the
        // fixed-width div makes the HTML wrap at 300 pixels.
        descriptionLabel.setText((description == null) ? " "
                : "<html><div style='width:300px'>" + description + "</div></html>");
    }

    /**
     * Fills the list with the given items and selects the one the cart holds, if it is among them.
     */
    private void fill(JComboBox combo, List items, Object selected) {
        // Each fill triggers the next one down while updating is still false, so fill must set the
        // flag itself.
        updating = true;
        combo.removeAllItems();
        for (Iterator i = items.iterator(); i.hasNext();) {
            combo.addItem(i.next());
        }
        // JComboBox selects the first item added to an empty list. Clearing the selection here
        // means nothing stays selected unless the cart's value (matched with equals) is in the new
        // list.
        combo.setSelectedIndex(-1);
        if (selected != null && items.contains(selected)) {
            combo.setSelectedItem(selected);
        }
        updating = false;
    }

    private void fillCarriers() {
        Locale country = (Locale) countryCombo.getSelectedItem();
        // The carriers are looked up by the country code of the selected Locale. The cart's
        // carrier is preselected only if that carrier exists there.
        fill(carrierCombo, ShoppingCart.getCarriersForCountry(country.getCountry()), cart.getCarrier());
        fillManufacturers();
    }

    private void fillManufacturers() {
        String carrier = (String) carrierCombo.getSelectedItem();
        // With no carrier chosen, the list is emptied, and the cascade then empties the models
        // too.
        List manufacturers = (carrier == null) ? Collections.EMPTY_LIST : cart.getManufacturersForCarrier(carrier);
        fill(manufacturerCombo, manufacturers, cart.getManufacturer());
        fillModels();
    }

    private void fillModels() {
        String carrier = (String) carrierCombo.getSelectedItem();
        String manufacturer = (String) manufacturerCombo.getSelectedItem();
        // The models are Device objects, which actionPerformed casts back when one is chosen.
        List models = (manufacturer == null) ? Collections.EMPTY_LIST
                : cart.getModelForCarrierAndManufacturer(carrier, manufacturer);
        fill(modelCombo, models, cart.getModel());
    }

    public void actionPerformed(ActionEvent e) {
        // Drops events fired while lists are being filled by code.
        if (updating) {
            return;
        }
        Object source = e.getSource();
        if (source == countryCombo) {
            // A new country changes the global Catalog setting and resets the cart's products and
            // catalog. The product is then shown again, with its price formatted for the new
            // locale, and the whole cascade is refilled.
            Catalog.setCountry((Locale) countryCombo.getSelectedItem());
            cart.resetProducts();
            cart.resetCatalog();
            showProduct();
            fillCarriers();
        } else if (source == carrierCombo) {
            // The carrier goes into the cart before refilling. The cart's manufacturer stays
            // selected if the new carrier offers it.
            cart.setCarrier((String) carrierCombo.getSelectedItem());
            fillManufacturers();
        } else if (source == manufacturerCombo) {
            cart.setManufacturer((String) manufacturerCombo.getSelectedItem());
            fillModels();
        } else if (source == modelCombo) {
            Device model = (Device) modelCombo.getSelectedItem();
            // A cleared selection gives null. Only a real model is stored, saved with
            // storePhoneInfo and reported by the ping.
            if (model != null) {
                cart.setModel(model);
                cart.storePhoneInfo();
                NetworkUtility.buyDeviceSelectedPing(cart);
            }
        } else if (source == storeUserInfoBox) {
            cart.setStoreUserInfo(storeUserInfoBox.isSelected());
        } else if (source == storePaymentInfoBox) {
            cart.setStorePaymentInfo(storePaymentInfoBox.isSelected());
        } else if (BUY.equals(e.getActionCommand())) {
            buy();
        } else if (ButtonPanel.CLEAR_ALL.equals(e.getActionCommand())) {
            clearAll();
        } else if (CLOSE.equals(e.getActionCommand())) {
            cart.close();
        }
    }

    /**
     * Each required entry is read as the selected item for a combo, or as trimmed text for a
     * field. Every required non-combo is a JTextField. For example, a City of three spaces trims
     * to "", so buy shows "Please fill in: City" and returns without touching the cart.
     */
    private void buy() {
        for (Iterator i = required.entrySet().iterator(); i.hasNext();) {
            Map.Entry field = (Map.Entry) i.next();
            Object value = (field.getValue() instanceof JComboBox)
                    ? ((JComboBox) field.getValue()).getSelectedItem()
                    : ((JTextField) field.getValue()).getText().trim();
            if (value == null || "".equals(value)) {
                showMessage("Please fill in: " + field.getKey());
                return;
            }
        }

        // Copying only after every check passes means a failed check leaves the cart as it was.
        cart.setFirstName(firstNameField.getText().trim());
        cart.setLastName(lastNameField.getText().trim());
        cart.setAddress1(address1Field.getText().trim());
        cart.setAddress2(address2Field.getText().trim());
        cart.setCity(cityField.getText().trim());
        cart.setState(stateField.getText().trim());
        cart.setZipCode(zipCodeField.getText().trim());
        cart.setEMailAddress(eMailField.getText().trim());
        cart.setPhoneNumber(phoneNumberField.getText().trim());
        cart.setCreditCardType((String) cardTypeCombo.getSelectedItem());
        // a masked number that was not typed again keeps the stored one
        String cardNumber = cardNumberField.getText().trim();
        if (!cardNumber.equals(cart.getDisplayCreditCardNumber())) {
            cart.setCreditCardNumber(cardNumber);
        }
        cart.setExpirationMonth(expirationMonthField.getText().trim());
        cart.setExpirationYear(expirationYearField.getText().trim());

        // completePurchase returns the receipt, and showReceipt renders it at once.
        showReceipt(cart.completePurchase());
    }

    private void showMessage(String message) {
        messageLabel.setText(message);
        // Each message clears the receipt rows, so a new message never appears beside an older
        // receipt.
        receiptPanel.removeAll();
        revalidate();
        repaint();
    }

    private void showReceipt(OrderReceipt receipt) {
        // On failure only the service's message is shown, and Buy can be pressed again.
        if (!receipt.isSuccessful()) {
            showMessage("<html>The purchase did not go through: " + receipt.getResponseMessage()
                    + "<br>Press Buy to try again.</html>");
            return;
        }
        showMessage("<html>Thank you! Order " + receipt.getMPPOrderID() + " (reference "
                + receipt.getOrderReferenceID() + ", provider order " + receipt.getProviderOrderID() + ")</html>");
        int row = 0;
        for (Iterator i = receipt.getPurchasedProducts().iterator(); i.hasNext();) {
            // Declared final so the Download listener can capture it. Each button opens its own
            // product's download URL through the cart.
            final PurchasedProduct product = (PurchasedProduct) i.next();
            receiptPanel.add(new JLabel(product.getName() + ", key: " + product.getProductKey()), constraints(0, row, 1));
            JButton download = new JButton("Download");
            download.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cart.openURL(product.getFileDownloadURL());
                }
            });
            receiptPanel.add(download, constraints(1, row++, 1));
        }
        // These rows were added after the layout-time applyFontSize, so they get the size here.
        applyFontSize(receiptPanel);
        revalidate();
    }

    private void clearAll() {
        // Empties the cart's user, payment and phone data first. The form is then cleared and
        // fillCarriers reloads the lists from what the cart now holds, keeping the selected
        // country.
        cart.clearUserInfo();
        cart.clearPaymentInfo();
        cart.clearPhoneInfo();
        JTextField[] fields = {firstNameField, lastNameField, address1Field, address2Field, cityField,
            stateField, zipCodeField, eMailField, phoneNumberField, cardNumberField,
            expirationMonthField, expirationYearField};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText("");
        }
        // No listener is attached to the card type list, so clearing it does not reach
        // actionPerformed.
        cardTypeCombo.setSelectedItem(null);
        storeUserInfoBox.setSelected(false);
        storePaymentInfoBox.setSelected(false);
        fillCarriers();
        showMessage(" ");
    }
}
