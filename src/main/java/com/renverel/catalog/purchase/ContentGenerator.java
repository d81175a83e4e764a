/*
 * Reads product offers from the Handango service and posts purchase orders to it, each as a
 * URL-encoded form post whose XML answer is parsed into Product records, device entries or an
 * OrderReceipt. The product cache is one static map shared by every caller; getProduct and
 * isPurchasable first fetch, in a single request, only the ids not yet in it, so repeat lookups
 * cost no request until clearProducts empties it. The service addresses are read once when the
 * class loads, so a missing bundle key makes the class fail to initialize. Product and order
 * failures are printed or turned into a failed receipt, and a failed form post into an error page.
 */
package com.renverel.catalog.purchase;

import com.renverel.catalog.Catalog;
import com.renverel.catalog.NetworkUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to the provisioning services. Handango products are read for the buyer's country and kept
 * until cleared; their device lists go into Devices. The services' addresses are the handangoURL
 * and bangoURL settings of the PowerPlayer bundle.
 */
public class ContentGenerator {
    private static final String HANDANGO_URL;
    private static final String BANGO_URL;
    static {
        // The bundle is chosen by the JVM's default locale, not by the buyer's country.
        ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        HANDANGO_URL = bundle.getString("handangoURL");
        BANGO_URL = bundle.getString("bangoURL");
    }

    /** Product id -> Product, for the country they were read for. */
    private static final Map products = new HashMap();

    /**
     * Every public cache method is synchronized on the class, so a fetch and the read after it
     * never interleave with another caller's fetch or clear.
     */
    public static synchronized Product getProduct(String id) {
        loadProducts(Collections.singletonList(id));
        return (Product) products.get(id);
    }

    /**
     * @return the first of the given products that the service offers, or null.
     */
    public static synchronized Product getProduct(Collection ids) {
        // The answer follows the order of ids, not of the service: for ids [A, B] with only B
        // offered, B is returned.
        loadProducts(ids);
        for (Iterator i = ids.iterator(); i.hasNext();) {
            Product product = (Product) products.get(i.next());
            if (product != null) {
                return product;
            }
        }
        return null;
    }

    /**
     * @return whether the service offers every one of the given products in the buyer's country.
     */
    public static synchronized boolean isPurchasable(Collection ids) {
        // An empty collection would make containsAll true, so it is answered false before any
        // request.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        loadProducts(ids);
        // An id the service did not return is never cached, so each later call asks for it again.
        return products.keySet().containsAll(ids);
    }

    public static synchronized void clearProducts() {
        products.clear();
    }

    private static Locale getBuyerCountry() {
        Locale country = Catalog.getCountry();
        // Falls back to the catalog's default country when none has been chosen.
        return (country != null) ? country : Catalog.getDefaultCountry();
    }

    private static void loadProducts(Collection ids) {
        List missing = new LinkedList();
        for (Iterator i = ids.iterator(); i.hasNext();) {
            Object id = i.next();
            if (!products.containsKey(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty()) {
            return;
        }

        Locale country = getBuyerCountry();
        Map fields = new LinkedHashMap();
        // The missing ids go in one request, joined by commas: [A, B] becomes "A,B".
        fields.put("ids", String.join(",", missing));
        // Locale.getCountry gives the locale's country code, or an empty string when the locale
        // has none.
        fields.put("country", country.getCountry());
        try {
            Document doc = parse(post(new URL(HANDANGO_URL + "/products"), fields));
            NodeList productElements = doc.getElementsByTagName("PRODUCT");
            for (int i = 0; i < productElements.getLength(); i++) {
                Element element = (Element) productElements.item(i);
                Product product = new Product();
                product.id = text(element, "PRODUCT_ID");
                product.name = text(element, "NAME");
                product.version = text(element, "VERSION");
                product.shortDescription = text(element, "SHORT_DESCRIPTION");
                product.longDescription = text(element, "LONG_DESCRIPTION");
                product.supportEMail = text(element, "SUPPORT_EMAIL");
                product.productURL = text(element, "PRODUCT_URL");
                // A missing or non-numeric PRICE throws here; the catch below then drops this
                // product and all later ones in the answer, while those already put stay cached.
                product.priceValue = Double.parseDouble(text(element, "PRICE"));
                // Prices are in the currency of the country the request named.
                product.currencyLocale = country;

                NodeList deviceElements = element.getElementsByTagName("DEVICE");
                for (int j = 0; j < deviceElements.getLength(); j++) {
                    Element device = (Element) deviceElements.item(j);
                    // Each DEVICE element is handed to Devices as it is met, so a device listed
                    // under several products is passed once per product.
                    Devices.addDevice(device);
                    product.devices.add(text(device, "DEVICE_ID"));
                }
                // Cached under the id the answer gives, so a requested id that differs from it
                // stays uncached.
                products.put(product.id, product);
            }
        } catch (Exception e) {
            // On failure the missing ids stay uncached, so the next lookup tries again.
            System.err.println("Error: ContentGenerator - failed to read the products " + missing + ": " + e);
        }
    }

    /**
     * Posts the cart's order to the Handango service.
     *
     * @return the service's receipt, or a failed one when the service could not be asked.
     */
    public static OrderReceipt makePurchase(ShoppingCart cart, boolean resend, boolean test) {
        // A LinkedHashMap keeps the fields in this order in the posted body.
        Map fields = new LinkedHashMap();
        fields.put("mppOrderID", cart.getMPPOrderID());
        fields.put("resend", String.valueOf(resend));
        fields.put("test", String.valueOf(test));
        fields.put("productID", cart.getProduct().getID());
        // With no model chosen the value is null, which leaves deviceID out of the post.
        fields.put("deviceID", (cart.getModel() == null) ? null : cart.getModel().getID());
        fields.put("firstName", cart.getFirstName());
        fields.put("lastName", cart.getLastName());
        fields.put("address1", cart.getAddress1());
        fields.put("address2", cart.getAddress2());
        fields.put("city", cart.getCity());
        fields.put("state", cart.getState());
        fields.put("zip", cart.getZipCode());
        fields.put("country", getBuyerCountry().getCountry());
        fields.put("email", cart.getEMailAddress());
        fields.put("phoneNumber", cart.getPhoneNumber());
        fields.put("paymentType", cart.getCreditCardType());
        fields.put("paymentNumber", cart.getCreditCardNumber());
        fields.put("expirationMonth", cart.getExpirationMonth());
        fields.put("expirationYear", cart.getExpirationYear());
        try {
            Element order = parse(post(new URL(HANDANGO_URL + "/purchase"), fields)).getDocumentElement();
            List purchased = new LinkedList();
            NodeList productElements = order.getElementsByTagName("PURCHASED_PRODUCT");
            for (int i = 0; i < productElements.getLength(); i++) {
                Element product = (Element) productElements.item(i);
                purchased.add(new PurchasedProduct(text(product, "PRODUCT_ID"), text(product, "NAME"),
                        text(product, "PRODUCT_KEY"), text(product, "FILE_DOWNLOAD_URL")));
            }
            // The order succeeded only when SUCCESS reads "true" in any case; a missing SUCCESS
            // gives null, which counts as failure.
            return new OrderReceipt("true".equalsIgnoreCase(text(order, "SUCCESS")),
                    text(order, "MPP_ORDER_ID"), text(order, "ORDER_REFERENCE_ID"),
                    text(order, "PROVIDER_ORDER_ID"), text(order, "RESPONSE_MESSAGE"), purchased);
        } catch (Exception e) {
            // A receipt that could not be had keeps the cart's own order id, has no references and
            // lists no products.
            return new OrderReceipt(false, cart.getMPPOrderID(), null, null,
                    "The purchase service could not be reached: " + e.getMessage(), new LinkedList());
        }
    }

    public static URL getBangoPurchasePage(Product product) throws IOException {
        // The product id is URL-encoded as the product query parameter, so spaces or ampersands in
        // it cannot split the query.
        return new URL(BANGO_URL + "?product=" + URLEncoder.encode(product.getID(), "UTF-8"));
    }

    /**
     * Posts the form fields and returns the answer; when the post fails, a page that tells why.
     */
    public static byte[] postToURL(URL url, Map fields) {
        try {
            // Only an IOException becomes a page; any other exception reaches the caller.
            return post(url, fields);
        } catch (IOException e) {
            // The page is encoded in the platform's default charset.
            return ("<html><body><p>The purchase page could not be reached: " + e.getMessage()
                    + "</p></body></html>").getBytes();
        }
    }

    /**
     * Connects to the given provisioning service in the background, so that its first request
     * finds the connection set up.
     */
    public static void preloadSecureConnectionInfo(String server) {
        // Only the two known provisioning server names map to an address; any other name does
        // nothing.
        final String address = ShoppingCart.HANDANGO_PROVISIONING_SERVER.equals(server) ? HANDANGO_URL
                : ShoppingCart.BANGO_PROVISIONING_SERVER.equals(server) ? BANGO_URL : null;
        if (address == null) {
            return;
        }
        // Each call starts its own thread, which nobody waits for; its outcome is only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.connect();
                    connection.disconnect();
                } catch (IOException e) {
                    System.err.println("Error: ContentGenerator - could not connect to " + address + ": " + e.getMessage());
                }
            }
        }).start();
    }

    /** Null values leave their field out. */
    private static byte[] post(URL url, Map fields) throws IOException {
        StringBuffer body = new StringBuffer();
        for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
            Map.Entry field = (Map.Entry) i.next();
            // Null values are skipped, so post({a="x y", b=null, c="1"}) sends "a=x+y&c=1".
            if (field.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode((String) field.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode((String) field.getValue(), "UTF-8"));
        }

        URLConnection connection = url.openConnection();
        // Enabling output makes an HTTP connection send a POST; caching is off so every answer
        // comes fresh from the service.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.addRequestProperty("User-Agent", NetworkUtility.getUserAgent(true));
        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body must be written in full before the answer is read; for HTTP, an error status
        // makes getInputStream throw an IOException.
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The whole answer is gathered in memory, 4096 bytes at a time, until the stream ends.
        while ((count = in.read(buffer)) != -1) {
            data.write(buffer, 0, count);
        }
        in.close();
        return data.toByteArray();
    }

    private static Document parse(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from fetching any external DTD the answer names; a parser that lacks
        // this feature throws, and callers treat that as a failed request.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /** The trimmed text of the first such element below the given one, or null. */
    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        // getElementsByTagName searches every descendant, not only the direct children, and the
        // first match in document order is taken.
        return (list.getLength() == 0) ? null : list.item(0).getTextContent().trim();
    }
}
