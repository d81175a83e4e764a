/*
 * Collects the buyer's phone, personal and payment details for one product purchase and submits
 * the order. Every call to the handler goes through reflection, including the reads and writes of
 * the saved detail maps, which the constructor loads and completePurchase and close write back or
 * delete. The provisioning server is chosen lazily from application properties. On the
 * HANDANGO_PROVISIONING_SERVER path, purchase builds the product from ContentGenerator with a
 * device list and a PurchasePanel; on the BANGO_PROVISIONING_SERVER path it builds the product
 * from MIDlet properties with an HTMLPurchasePanel. Setters and getters write straight into the
 * PhoneInfo, UserInfo and PaymentInfo objects. The order ID survives a failed attempt so that a
 * retry sends it again.
 */
package com.renverel.catalog.purchase;

import com.renverel.catalog.Catalog;
import com.renverel.catalog.CatalogController;
import com.renverel.catalog.NetworkUtility;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/**
Handles the purchase of a given content product.

Constructor:
<pre>
public ShoppingCart(Object handler);
</pre>
The Object given for
the handler arg should have the following
methods implemented as non-static methods:
<ul>
<li>public Properties getAppProperties() (required)
<li>public Class getMIDletClass() (required)
<li>public void openURL(String url) (required)
<li>public void priceChange(String price) (optional)
<li>public void transactionComplete() (required)
<li>public CatalogController getCatalogController() (optional)
<li>public boolean putObjectInDatabase(String key, Object obj) (required)
<li>public Object getObjectFromDatabase(String key) (required)
<li>public void removeObjectFromDatabase(String key) (required)
</ul>
 */
public class ShoppingCart {
    //++++++++++++ C L A S S   C O N S T A N T S +++++++++++++=

    /**
     * The MPP short code used for PSMS purchases.
     */
    public static final String PSMS_MPP_SHORTCODE = "MPP";


    /**
     * Carrier names, which the static block groups by country for carrier selection.
     */
    public static final String CARRIER_ATT = "AT&T";
    public static final String CARRIER_TMOBILE = "T-Mobile";
    public static final String CARRIER_CINGULAR = "Cingular";

    public static final String CARRIER_VODAFONE = "Vodafone";
    public static final String CARRIER_ORANGE = "Orange";
    public static final String CARRIER_O2 = "O2";

    public static final String CARRIER_METEOR = "Meteor";
    public static final String CARRIER_DIGIFONE_O2 = "Digifone/O2";

    public static final String CARRIER_TDC = "TDC";
    public static final String CARRIER_SONOFON = "Sonofon";

    public static final String CARRIER_NETCOM = "NetCom";
    public static final String CARRIER_TELENOR = "Telenor";


    /**
     * Card type labels offered through getCreditCardTypes; setCreditCardType stores
     * CREDIT_CARD_AMEX under an abbreviated form.
     */
    public static final String CREDIT_CARD_VISA = "Visa";
    public static final String CREDIT_CARD_MASTERCARD = "Mastercard";
    public static final String CREDIT_CARD_DISCOVER = "Discover";
    public static final String CREDIT_CARD_AMEX = "American Express";
    public static final String CREDIT_CARD_JCB = "JCB";
    public static final String CREDIT_CARD_SWITCH = "Switch";
    public static final String CREDIT_CARD_SOLO = "Solo";


    /**
     * Keys under which the handler's database holds the phone, user and payment maps.
     */
    private static final String PHONE_INFO_KEY = "deviceInfo";
    private static final String USER_INFO_KEY = "ui";
    private static final String PAYMENT_INFO_KEY = "pi";
    /**
     * Values returned by getProvisioningServer; they choose the purchase path and the panel type.
     */
    public static final String HANDANGO_PROVISIONING_SERVER = "Handango";
    public static final String BANGO_PROVISIONING_SERVER = "Bango";

    /**
     * Application property names whose values are comma-separated product ID lists, parsed by
     * getProductIDs.
     */
    private static final String MPP_HANDANGO_PRODUCT_ID = "MPP-Handango-Product-ID";

    private static final String MPP_BANGO_PRODUCT_ID = "MPP-Bango-Product-ID";

    /**
     * Maps a two-letter country code to its ordered carrier list, filled once in the static block.
     */
    private static Map carriersByCountry = new HashMap();
    private static Collection allCarriers;

    private static List creditCardTypes;

    //++++++++++++++++ I N S T A N C E   D A T A ++++++++++++++=
    private Product product;
    /**
     * Host object called only by reflection; its required and optional methods are listed in the
     * class comment.
     */
    private Object handler;

    /**
     * Maps a carrier name to a map of manufacturer name to a set of models. It is filled only on
     * the HANDANGO_PROVISIONING_SERVER path of purchase and in resetProducts, and both device list
     * methods need it set.
     */
    private Map devices;
    /**
     * IDs from the Handango product property, kept so resetProducts can reload the same product.
     */
    private Collection productIDList;

    /**
     * Order ID sent with the purchase; kept after a failed attempt and cleared after success.
     */
    private String mppOrderID;

    private PhoneInfo phoneInfo;
    private UserInfo userInfo;
    private PaymentInfo paymentInfo;

    /**
     * When true, the display number shows only the last four characters unmasked.
     */
    private boolean obfuscatePaymentNumber = false;

    private boolean storePaymentInfo;
    private boolean storeUserInfo;

    /**
     * Set after a failed purchase so the next completePurchase reuses the order ID and tells
     * makePurchase it is a resend.
     */
    private boolean resend = false;

    /**
     * Marks that phone info was written during this session, so close writes it once more.
     */
    private boolean phoneInfoChanged = false;

    /**
     * Cached result of getProvisioningServer; stays null while neither product property is set.
     */
    private String provisioningServer = null;


    // ===================== S T A T I C   I N I T =================

    static {

        // Lists keep insertion order, which is the order offered for each country;
        // Locale.UK.getCountry() yields "GB".
        List usCarriers = new LinkedList();
        usCarriers.add(CARRIER_CINGULAR);
        usCarriers.add(CARRIER_TMOBILE);
        usCarriers.add(CARRIER_ATT);
        carriersByCountry.put(Locale.US.getCountry(), usCarriers);

        List ukCarriers = new LinkedList();
        ukCarriers.add(CARRIER_O2);
        ukCarriers.add(CARRIER_ORANGE);
        ukCarriers.add(CARRIER_TMOBILE);
        ukCarriers.add(CARRIER_VODAFONE);
        carriersByCountry.put(Locale.UK.getCountry(), ukCarriers);

        List irishCarriers = new LinkedList();
        irishCarriers.add(CARRIER_DIGIFONE_O2);
        irishCarriers.add(CARRIER_METEOR);
        irishCarriers.add(CARRIER_VODAFONE);
        carriersByCountry.put("IE", irishCarriers);

        List danishCarriers = new LinkedList();
        danishCarriers.add(CARRIER_ORANGE);
        danishCarriers.add(CARRIER_SONOFON);
        danishCarriers.add(CARRIER_TDC);
        carriersByCountry.put("DK", danishCarriers);

        List norwegianCarriers = new LinkedList();
        norwegianCarriers.add(CARRIER_NETCOM);
        norwegianCarriers.add(CARRIER_TELENOR);
        carriersByCountry.put("NO", norwegianCarriers);


        // Merges all country lists into a set: the 15 entries contain three carriers twice, so 12
        // distinct names remain.
        Set carrierSet = new HashSet();
        Iterator countryIT = carriersByCountry.keySet().iterator();
        while (countryIT.hasNext()) {
            carrierSet.addAll((List)carriersByCountry.get(countryIT.next()));
        }
        allCarriers = Collections.unmodifiableSet(carrierSet);

        creditCardTypes = new LinkedList();
        creditCardTypes.add(CREDIT_CARD_VISA);
        creditCardTypes.add(CREDIT_CARD_MASTERCARD);
        creditCardTypes.add(CREDIT_CARD_DISCOVER);
        creditCardTypes.add(CREDIT_CARD_AMEX);
        creditCardTypes.add(CREDIT_CARD_JCB);
        creditCardTypes.add(CREDIT_CARD_SWITCH);
        creditCardTypes.add(CREDIT_CARD_SOLO);
    }



    /**
     * Create a new shopping cart instance.
     */
    public ShoppingCart(Object handler) {
        // The handler must be set before the fetches, since each reads the store through it.
        this.handler = handler;

        phoneInfo = fetchPhoneInfo();
        userInfo = fetchUserInfo();
        paymentInfo = fetchPaymentInfo();

        // A saved non-blank card number is shown masked from the start.
        if ((paymentInfo.paymentNumber != null)
            && !paymentInfo.paymentNumber.trim().equals(""))
        {
            obfuscatePaymentNumber = true;
        }

        // purge the "userInfo" entry on cart creation.
        removeInfo("userInfo", "personal");
    }

    public JPanel purchase()
        throws IOException
    {
        return purchase(PurchasePanel.DEFAULT_FONT_SIZE);
    }

    /**
     * With neither product property set, no product is built and an HTMLPurchasePanel is returned.
     */
    public JPanel purchase(float fontSize)
        throws IOException
    {
        ContentGenerator.preloadSecureConnectionInfo(this.getProvisioningServer());

        if (HANDANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            // Only the first ID becomes the product; the whole list is kept for resetProducts.
            this.productIDList = this.getProductIDs(MPP_HANDANGO_PRODUCT_ID);
            this.product = ContentGenerator.getProduct((String)this.productIDList.iterator().next());

            // Resets the flag so close only re-stores phone info that is written after this point.
            this.phoneInfoChanged = false;

            // A model saved in an earlier session is applied to the new product before the device
            // list is filtered for that product.
            if (this.getModel() != null)
            {
                this.product.deviceSelected(this.getModel());
            }
            this.devices = Devices.filterDevicesForProduct(this.product);
        }
        else if (BANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            // Takes the product ID from the property and the name and both descriptions from
            // MIDlet-Name and MIDlet-Description; no device list is built on this path.
            this.product = new Product();
            Collection productIDList = this.getProductIDs(MPP_BANGO_PRODUCT_ID);
            Properties appProperties = this.getAppProperties();

            this.product.setID((String)productIDList.iterator().next());
            this.product.setName(appProperties.getProperty("MIDlet-Name"));
            this.product.setShortDescription(appProperties.getProperty("MIDlet-Description"));
            this.product.setLongDescription(appProperties.getProperty("MIDlet-Description"));
        }


        NetworkUtility.buyWindowOpenedPing(this);

        JPanel panel;
        if (HANDANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            panel = new PurchasePanel(this, fontSize);
        }
        else
        {
            panel = new HTMLPurchasePanel(this);
        }
        return panel;
    }

    /**
     * The BANGO_PROVISIONING_SERVER path counts as purchasable without a check, the other path
     * asks ContentGenerator about the whole ID list, and an unknown server gives false.
     */
    public boolean isPurchasable()
    {
        if (BANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            return true;
        }
        else if (HANDANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            return ContentGenerator.isPurchasable(this.getProductIDs(MPP_HANDANGO_PRODUCT_ID));
        }
        else
        {
            return false;
        }
    }

    /**
     * Only the HANDANGO_PROVISIONING_SERVER path has a price; every other case gives null.
     */
    public String getPurchasePrice()
    {
        if (BANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            return null;
        }
        else if (HANDANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            return ContentGenerator.getProduct(this.getProductIDs(MPP_HANDANGO_PRODUCT_ID)).getPrice();
        }
        else
        {
            return null;
        }
    }

    /**
     * The Bango property wins when both product properties are set. A null result is not cached,
     * so the properties are read again on the next call.
     */
    public String getProvisioningServer()
    {
        if (this.provisioningServer == null)
        {
            this.getAppProperties();
            if (this.getProductIDs(MPP_BANGO_PRODUCT_ID) != null)
            {
                this.provisioningServer = BANGO_PROVISIONING_SERVER;
            }
            else if (this.getProductIDs(MPP_HANDANGO_PRODUCT_ID) != null)
            {
                this.provisioningServer = HANDANGO_PROVISIONING_SERVER;
            }
        }
        return this.provisioningServer;
    }


    /**
     * Splits a comma-separated property into trimmed, non-blank IDs. Example: " A1, ,B2 " trims to
     * "A1, ,B2", and its tokens "A1", " ", "B2" become [A1, B2]. A value without a comma gives an
     * immutable one-element list. Missing properties, a missing or blank value, or a value of
     * commas only give null.
     */
    private Collection getProductIDs(String propName)
    {
        Properties appProps = this.getAppProperties();
        if (appProps == null)
        {
            return null;
        }

        String productIDStr = appProps.getProperty(propName);
        if (productIDStr == null)
        {
            return null;
        }

        productIDStr = productIDStr.trim();
        if (productIDStr.equals(""))
        {
            return null;
        }

        if (productIDStr.indexOf(",") < 0)
        {
            return Collections.singletonList(productIDStr);
        }
        else
        {
            Collection ids = new LinkedList();
            StringTokenizer tokens = new StringTokenizer(productIDStr, ",");
            String curID = null;
            while (tokens.hasMoreTokens())
            {
                curID = tokens.nextToken().trim();
                if (curID.length() > 0)
                {
                    ids.add(curID);
                }
            }
            if (ids.isEmpty())
            {
                ids = null;
            }
            return ids;
        }
    }

    /**
     * Returns the first ID of the property matching the provisioning server, or null when the
     * server or the IDs are missing.
     */
    public String getProductID()
    {
        String propName = null;
        if (HANDANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            propName = MPP_HANDANGO_PRODUCT_ID;
        }
        else if (BANGO_PROVISIONING_SERVER.equals(this.getProvisioningServer()))
        {
            propName = MPP_BANGO_PRODUCT_ID;
        }
        if (propName == null)
        {
            return null;
        }

        Collection productIDs = this.getProductIDs(propName);
        if (productIDs == null)
        {
            return null;
        }
        else
        {
            if (productIDs.isEmpty())
            {
                return null;
            }
            else
            {
                return (String)productIDs.iterator().next();
            }
        }
    }


    /**
     * Looks up the handler's public no-argument method on every call; any failure, including a
     * missing method, is printed and yields null, which getProductIDs treats as no properties.
     */
    public Properties getAppProperties()
    {
        try
        {
            Method getter = this.handler.getClass().getMethod("getAppProperties", (Class [])null);
            Object result = getter.invoke(this.handler, (Object [])null);

            return (Properties) result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Same reflective pattern as getAppProperties; any failure gives null.
     */
    public Class getMIDletClass()
    {
        try {
            Method getter = this.handler.getClass().getMethod("getMIDletClass", (Class [])null);
            Object result = getter.invoke(this.handler, (Object [])null);
            return (Class)result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * A null url throws before the lookup; that exception is caught and printed like any other
     * failure.
     */
    public void openURL(String url)
    {
        try {
            Method method = this.handler.getClass().getMethod("openURL", url.getClass());
            method.invoke(this.handler, url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Attempts to complete a purchase of this product.
     */
    public OrderReceipt completePurchase()
    {
        // The user and payment maps are saved or deleted according to the store flags before the
        // order is sent, so the store follows those flags even when the purchase fails.
        NetworkUtility.buyPurchaseAttemptPing(this);

        if (this.isStoreUserInfo())
        {
            this.storeInfoMap(USER_INFO_KEY, this.userInfo.toMap(), "personal");
        }
        else
        {
            this.removeInfo(USER_INFO_KEY, "personal");
        }

        if (this.isStorePaymentInfo())
        {
            this.storeInfoMap(PAYMENT_INFO_KEY, this.paymentInfo.toMap(), "payment");
            // Once saved, the number is shown masked.
            this.obfuscatePaymentNumber = true;
        }
        else
        {
            this.removeInfo(PAYMENT_INFO_KEY, "payment");
        }

        // Writes phone info on every attempt and marks it changed, so close writes it again.
        this.storePhoneInfo();

        if (!this.resend)
        {
            // a re-send keeps the previous order ID
            this.mppOrderID = this.generateMPPOrderID();
        }

        // The resend flag tells ContentGenerator whether this repeats a failed order under the
        // same ID.
        OrderReceipt result = (OrderReceipt) ContentGenerator.makePurchase(this, this.resend, false);

        // Success clears the order ID and the resend flag, so the next purchase gets a new ID;
        // failure sets resend so a retry keeps the current ID.
        if (result.isSuccessful())
        {
            this.mppOrderID = null;
            resend = false;
            NetworkUtility.requestConfirmationEmail(this,
                                                    result,
                                                    "handango");
            NetworkUtility.buyPurchaseCompletePing(this, result, true);
        }
        else
        {
            NetworkUtility.buyPurchaseCompletePing(this, result, false);
            this.resend = true;
        }

        return result;
    }

    /**
     * Removes unsaved payment and user details from the store and wipes them from memory, writes
     * phone info again if it changed, then calls the handler's transactionComplete and prints any
     * failure.
     */
    public void close()
    {
        if (!this.isStorePaymentInfo())
        {
            removeInfo(PAYMENT_INFO_KEY, "payment");
            this.paymentInfo.clear();
        }

        if (!this.isStoreUserInfo())
        {
            removeInfo(USER_INFO_KEY, "personal");
            this.userInfo.clear();
        }

        if (phoneInfoChanged) {
            this.storeInfoMap(PHONE_INFO_KEY, this.phoneInfo.toMap(), "mobile device");
            phoneInfoChanged = false;
        }

        try {
            Method invoker = this.handler.getClass().getMethod("transactionComplete", (Class [])null);
            invoker.invoke(this.handler, (Object [])null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generates an 8 character MPP order ID to be included in the purchase
     * request.
     */
    private String generateMPPOrderID()
    {
        String result = null;

        try
        {
            // The unique identifier comes from the player application's singleton, reached by
            // reflection; any failure, such as the class being absent, drops to the random
            // fallback below.
            Class mppClass = Class.forName("com.renverel.player.PowerPlayerApp");
            Object mppAppInstance = mppClass.getMethod("instance", (Class[])null)
                                            .invoke(null, (Object[])null);
            Long uidLong = (Long)mppClass.getMethod("getUniqueIdentifier", (Class[])null)
                                         .invoke(mppAppInstance, (Object[])null);
            long uid = uidLong.longValue();

            // OR-ing the time with the identifier, hashing the long (its upper and lower 32 bits
            // XORed) and taking the absolute value gives a decimal string of up to 10 digits.
            long orderIDNum = System.currentTimeMillis() | uid;

            result = Integer.toString(Math.abs(new Long(orderIDNum).hashCode()));

            // Longer strings are trimmed alternately from the front and the back. Example:
            // "1234567890" first loses its first digit to give "234567890", then its last digit to
            // give "23456789".
            if (result.length() > 8)
            {
                boolean headNext = false;
                while (result.length() > 8)
                {
                    if (headNext)
                    {
                        result = result.substring(0, result.length() - 1);
                    }
                    else
                    {
                        result = result.substring(1);
                    }
                    headNext = !headNext;
                }
            }
            else
            {
                // need to fill some chars
                int fillChars = 8 - result.length();
                // Shorter strings are padded with the trailing digits of a time-and-random number.
                // Example: "12345" needs 3 more characters, so the last 3 digits of randomNum are
                // appended.
                long curTime = System.currentTimeMillis();
                long randomInt = (long)new Random().nextInt();
                long randomNum = (Math.abs(randomInt << 27) | curTime);
                String remainder = Long.toString(randomNum);
                remainder = remainder.substring(remainder.length() - fillChars, remainder.length());
                result += remainder;
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error (ShoppingCart): Could not generate the MPP Order ID from User ID.");
            // Fallback ID: the last 8 digits of the time OR-ed with a random number shifted left
            // 48 bits; a string of 8 or fewer digits is kept whole.
            long curTime = System.currentTimeMillis();
            long randomInt = (long)new Random().nextInt();
            long randomNum = (Math.abs(randomInt << 48) | curTime);
            String remainder = Long.toString(randomNum);
            if (remainder.length() > 8)
            {
                remainder = remainder.substring(remainder.length() - 8, remainder.length());
            }
            result = remainder;
        }

        return result;
    }


    private static int generateIDForAffiliate(String affiliateName)
    {
        String nameToUse = affiliateName.toLowerCase();

        int hash = 5381;
        for (int i = 0; i < nameToUse.length(); i++)
        {
            int c = nameToUse.charAt(i);
            hash = ((hash << 5) + hash) + c;
        }
        return (int)(hash & Integer.MAX_VALUE);
    }


    /**
     * Needs product set, since setModel passes the null model to product.deviceSelected.
     */
    public void clearPhoneInfo()
    {
        this.phoneInfo.clear();
        this.setModel(null);
        removeInfo(PHONE_INFO_KEY, "mobile device");
    }

    /**
     * Also turns saving off, so completePurchase and close keep the user data out of the store.
     */
    public void clearUserInfo()
    {
        this.userInfo.clear();
        this.storeUserInfo = false;
        removeInfo(USER_INFO_KEY, "personal");
    }

    /**
     * Also turns saving off, so completePurchase and close keep the payment data out of the store.
     */
    public void clearPaymentInfo()
    {
        this.paymentInfo.clear();
        this.storePaymentInfo = false;
        removeInfo(PAYMENT_INFO_KEY, "payment");
    }



    public boolean isStoreUserInfo()
    {
        return this.storeUserInfo;
    }

    public void setStoreUserInfo(boolean value)
    {
        this.storeUserInfo = value;
    }

    public boolean isStorePaymentInfo()
    {
        return this.storePaymentInfo;
    }

    public void setStorePaymentInfo(boolean value)
    {
        this.storePaymentInfo = value;
    }

    public String getMPPOrderID()
    {
        return this.mppOrderID;
    }

    public Product getProduct()
    {
        return this.product;
    }


    /**
     * These accessors read and write the in-memory objects only; nothing reaches the store until
     * completePurchase, close or storePhoneInfo runs.
     */
    public String getCarrier()
    {
        return this.phoneInfo.carrier;
    }


    public void setCarrier(String carrierName)
    {
        this.phoneInfo.carrier = carrierName;
    }

    public String getManufacturer()
    {
        return this.phoneInfo.manufacturer;
    }

    public void setManufacturer(String manufacturerName)
    {
        this.phoneInfo.manufacturer = manufacturerName;
    }

    public Device getModel()
    {
        return this.phoneInfo.model;
    }

    /**
     * product must be non-null, because every model change is forwarded to product.deviceSelected.
     */
    public void setModel(Device device)
    {
        this.phoneInfo.model = device;
        this.product.deviceSelected(this.phoneInfo.model);
    }


    public String getPhoneNumber()
    {
        return this.userInfo.phoneNumber;
    }


    public void setPhoneNumber(String value)
    {
        this.userInfo.phoneNumber = value;
    }


    public String getCreditCardType()
    {
        return this.paymentInfo.paymentType;
    }

    /**
     * Reverses the mapping done by setCreditCardType, turning the stored abbreviated form back
     * into CREDIT_CARD_AMEX.
     */
    public String getDisplayCreditCardType()
    {
        if ("Amex".equals(this.paymentInfo.paymentType))
        {
            return CREDIT_CARD_AMEX;
        }
        else
        {
            return this.paymentInfo.paymentType;
        }
    }

    /**
     * CREDIT_CARD_AMEX is stored in abbreviated form; every other type is stored as given.
     */
    public void setCreditCardType(String value)
    {
        this.paymentInfo.paymentType = value;
        if (CREDIT_CARD_AMEX.equals(this.paymentInfo.paymentType))
        {
            this.paymentInfo.paymentType = "Amex";
        }
    }

    public String getCreditCardNumber()
    {
        return this.paymentInfo.paymentNumber;
    }

    /**
     * Example: "1234567890123456" becomes "XXXXXXXXXXXX3456". When masking is off, or the number
     * has four or fewer characters, the raw number is returned.
     */
    public String getDisplayCreditCardNumber()
    {
        if (this.obfuscatePaymentNumber)
        {
            String paymentNumber = this.paymentInfo.paymentNumber;
            if ((paymentNumber != null) && (paymentNumber.length() > 4))
            {
                StringBuffer strBuf = new StringBuffer();
                for (int i = 0; i < (paymentNumber.length() - 4); i++)
                {
                    strBuf.append('X');
                }
                strBuf.append(paymentNumber.substring(paymentNumber.length() - 4));
                return strBuf.toString();
            }
        }
        return this.getCreditCardNumber();
    }

    public void setCreditCardNumber(String value)
    {
        this.paymentInfo.paymentNumber = value;
    }

    public String getExpirationMonth()
    {
        return this.paymentInfo.expirationMonth;
    }

    public void setExpirationMonth(String value)
    {
        this.paymentInfo.expirationMonth = value;
    }

    public String getExpirationYear()
    {
        return this.paymentInfo.expirationYear;
    }

    public void setExpirationYear(String value)
    {
        this.paymentInfo.expirationYear = value;
    }

    public String getEMailAddress()
    {
        return this.userInfo.eMailAddress;
    }

    public void setEMailAddress(String value)
    {
        this.userInfo.eMailAddress = value;
    }

    public String getFirstName()
    {
        return this.userInfo.firstName;
    }

    public void setFirstName(String value)
    {
        this.userInfo.firstName = value;
    }

    public String getLastName()
    {
        return this.userInfo.lastName;
    }

    public void setLastName(String value)
    {
        this.userInfo.lastName = value;
    }

    public String getAddress1()
    {
        return this.userInfo.address1;
    }

    public void setAddress1(String value)
    {
        this.userInfo.address1 = value;
    }

    public String getAddress2()
    {
        return this.userInfo.address2;
    }

    public void setAddress2(String value)
    {
        this.userInfo.address2 = value;
    }

    public String getCity()
    {
        return this.userInfo.city;
    }

    public void setCity(String value)
    {
        this.userInfo.city = value;
    }

    public String getState()
    {
        return this.userInfo.state;
    }

    public void setState(String value)
    {
        this.userInfo.state = value;
    }

    public String getZipCode()
    {
        return this.userInfo.zipCode;
    }

    public void setZipCode(String value)
    {
        this.userInfo.zipCode = value;
    }

    /**
     * Derived from the catalog's locale and named in US English, such as "United States"; null
     * when no country is set.
     */
    public String getCountry()
    {
        if (Catalog.getCountry() != null)
        {
            return Catalog.getCountry().getDisplayCountry(Locale.US);
        }
        return null;
    }

    public void setCountry(String value)
    {
    }


    /**
     * Returns a sorted copy of the carrier's manufacturers, or an immutable empty list for an
     * unknown carrier; devices must already be filled.
     */
    public List getManufacturersForCarrier(String carrierName)
    {
        Map manufacturers = (Map)this.devices.get(carrierName);
        if (manufacturers != null)
        {
            List manufacturersList = new LinkedList(manufacturers.keySet());
            Collections.sort(manufacturersList);
            return manufacturersList;
        }
        else
        {
            return Collections.EMPTY_LIST;
        }
    }


    /**
     * Returns a sorted copy of the models, or an immutable empty list when either the carrier or
     * the manufacturer is unknown.
     */
    public List getModelForCarrierAndManufacturer(String carrierName, String manufacturerName)
    {
        Map manufacturers = (Map)this.devices.get(carrierName);
        if (manufacturers != null)
        {
            Set models = (Set)manufacturers.get(manufacturerName);
            if (models != null)
            {
                List modelsList = new LinkedList(models);
                Collections.sort(modelsList);
                return modelsList;
            }
        }
        return Collections.EMPTY_LIST;
    }


    /**
     * Returns the shared static list itself, not a copy.
     */
    public static List getCreditCardTypes()
    {
        return creditCardTypes;
    }


    /**
     * Unknown codes give an immutable empty list; keys are two-letter codes such as "US" or "GB".
     */
    public static List getCarriersForCountry(String countryCode)
    {
        List result = (List)carriersByCountry.get(countryCode);
        if (result == null)
        {
            result = Collections.EMPTY_LIST;
        }
        return result;
    }


    public static Collection getAllCarriers()
    {
        return allCarriers;
    }


    /**
     * Needs productIDList, which only the HANDANGO_PROVISIONING_SERVER path of purchase fills.
     * Reloads the first product, reapplies the saved model, rebuilds the device map, then passes
     * the new price to the handler's optional priceChange method; a missing method is printed.
     */
    public void resetProducts()
    {
        ContentGenerator.clearProducts();
        // Called after the clear for its effect on ContentGenerator; the boolean result is not
        // used.
        ContentGenerator.isPurchasable(this.productIDList);
        this.product = ContentGenerator.getProduct((String)this.productIDList.iterator().next());
        this.phoneInfoChanged = false;
        if (this.getModel() != null)
        {
            this.product.deviceSelected(this.getModel());
        }
        this.devices = Devices.filterDevicesForProduct(this.product);

        try {
            Method invoker = this.handler.getClass().getMethod("priceChange", new Class[]{String.class});
            invoker.invoke(this.handler, new Object[]{this.product.getPrice()});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls the handler's optional getCatalogController; a null controller is skipped, and a
     * missing method is printed.
     */
    public void resetCatalog() {
        try {
            Method getter = this.handler.getClass().getMethod("getCatalogController", (Class [])null);
            CatalogController controller = (CatalogController)getter.invoke(this.handler, (Object [])null);
            if (controller != null) {
                controller.updateEntrySpots();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public String getPSMSNumber()
    {
        return "TODO";
    }


    /**
     * Any non-Map result, null included, counts as no saved data; exceptions are logged with the
     * info type and give null.
     */
    private Map fetchInfoMap(String infoKey, String infoType)
    {
        try
        {
            Method getter = this.handler.getClass().getMethod("getObjectFromDatabase",
                                                              new Class[]{String.class});
            Object result = getter.invoke(this.handler, new Object[]{infoKey});
            if (!(result instanceof Map))
            {
                return null;
            }
            return (Map)result;
        }
        catch (Exception ex)
        {
            System.err.println("Error: ShoppingCart - failed to fetch the " + infoType + " information from the data store: " + ex.getMessage());
            return null;
        }
    }


    /**
     * The handler must return a Boolean: false is logged, and a null result or a failed call is
     * caught and logged.
     */
    public void storeInfoMap(String infoKey, Map infoMap, String infoType)
    {
        try
        {
            Method setter = this.handler.getClass().getMethod("putObjectInDatabase",
                                                              new Class[]{String.class, Object.class});
            Boolean result = (Boolean)setter.invoke(this.handler, new Object[]{infoKey, infoMap});
            if (!result.booleanValue())
            {
                System.err.println("Error: ShoppingCart - Could not store the " + infoType + " information into the data store.");
            }
        }
        catch (Exception ex)
        {
            System.err.println("Error: ShoppingCart - failed to store the " + infoType + " information into the data store: " + ex.getMessage());
        }
    }


    /**
     * Exceptions are logged, not thrown, so callers can delete keys that may not exist.
     */
    private void removeInfo(String infoKey, String infoType)
    {
        try
        {
            Method remover = this.handler.getClass().getMethod("removeObjectFromDatabase",
                                                              new Class[]{String.class});
            remover.invoke(this.handler, new Object[]{infoKey});
        }
        catch (Exception ex)
        {
            System.err.println("Error: ShoppingCart - failed to remove the " + infoType + " information from the data store: " + ex.getMessage());
        }
    }

    /**
     * No saved map gives an empty PhoneInfo; unlike user and payment data, phone info has no save
     * flag.
     */
    private PhoneInfo fetchPhoneInfo()
    {
        Map infoMap = this.fetchInfoMap(PHONE_INFO_KEY, "mobile device");
        PhoneInfo result;
        if (infoMap != null)
        {
            result = PhoneInfo.fromMap(infoMap);
        }
        else
        {
            result = new PhoneInfo();
        }
        return result;
    }

    /**
     * Finding saved user data turns saving on, so the next purchase keeps it stored unless the
     * flag is cleared.
     */
    private UserInfo fetchUserInfo()
    {
        Map infoMap = this.fetchInfoMap(USER_INFO_KEY, "personal");
        UserInfo result;
        if (infoMap != null)
        {
            result = UserInfo.fromMap(infoMap);
            this.storeUserInfo = true;
        }
        else
        {
            this.storeUserInfo = false;
            result = new UserInfo();
        }
        return result;
    }

    /**
     * Finding saved payment data turns saving on, so the next purchase keeps it stored unless the
     * flag is cleared.
     */
    private PaymentInfo fetchPaymentInfo()
    {
        Map infoMap = this.fetchInfoMap(PAYMENT_INFO_KEY, "payment");
        PaymentInfo result;
        if (infoMap != null)
        {
            result = PaymentInfo.fromMap(infoMap);
            this.storePaymentInfo = true;
        }
        else
        {
            this.storePaymentInfo = false;
            result = new PaymentInfo();
        }
        return result;
    }


    /**
     * Writes phone info now and marks it, so close writes it once more.
     */
    public void storePhoneInfo()
    {
        this.storeInfoMap(PHONE_INFO_KEY, this.phoneInfo.toMap(), "mobile device");
        this.phoneInfoChanged = true;
    }


}
