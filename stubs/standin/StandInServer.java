/*
 * Stand-in for the outside services that the catalog and its purchases talk to and that can't be
 * had here: the Handango and Bango provisioning services, the confirmation e-mail service and the
 * ping (webstart) service. It answers them on this machine, reading its products from
 * products.xml beside it, and serves the files of files/ (the sample feeds, their titles and
 * images, and the cover page's image). It logs every request with its fields.
 *
 * As a billing stand-in it takes no payments: every purchase is answered unpaid. Only code among
 * the tests may override isPaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves every request on the loopback port through the one handler, which merges the query's
 * fields with a form body's (a body field replaces a query field of the same name), records a log
 * line under the instance lock, then routes by path. Files come from the files folder beside the
 * class. Product lists and orders are built as XML from the PRODUCT elements of products.xml whose
 * PROVIDER attribute matches. The phone-bill path answers a GET with a form and a POST with a
 * result, and the webstart and e-mail paths just answer OK. A product list keeps only the
 * asked-for ids sold in the caller's country, with its PRICE elements replaced by that country's
 * one. Order numbers come from a shared counter, so the first paid order is numbered 1001. Any
 * exception becomes a 500 reply, and the exchange is closed in every case.
 */
public class StandInServer implements HttpHandler {
    /** The port that PowerPlayer.properties, the cover page and the sample feeds name. */
    public static final int PORT = 8765;

    private final HttpServer server;
    private final Document products;
    private final List<String> log = new ArrayList<String>();
    private int orderCount = 0;

    public StandInServer() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        products = factory.newDocumentBuilder().parse(StandInServer.class.getResourceAsStream("products.xml"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        new StandInServer().start();
        System.out.println("Stand-in server on http://localhost:" + PORT);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests so far, one line each: method, path and fields. */
    public synchronized List<String> getLog() {
        return new ArrayList<String>(log);
    }

    /** A billing stand-in takes no payments. */
    protected boolean isPaid(Map<String, String> order) {
        return false;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = readFields(exchange);
            String entry = method + " " + path + " " + fields + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent");
            synchronized (this) {
                log.add(entry);
            }
            System.out.println("stand-in: " + entry);

            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/handango/products")) {
                reply(exchange, 200, "text/xml", handangoProducts(fields));
            } else if (path.equals("/handango/purchase")) {
                reply(exchange, 200, "text/xml", handangoPurchase(fields));
            } else if (path.equals("/bango")) {
                reply(exchange, 200, "text/html", "POST".equals(method) ? bangoAnswer(fields) : bangoPage(fields.get("product")));
            } else if (path.startsWith("/webstart") || path.startsWith("/email/")) {
                reply(exchange, 200, "text/plain", "OK");
            } else {
                reply(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", "Stand-in error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** The query's fields, then a form-encoded body's. */
    private static Map<String, String> readFields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        addFields(fields, exchange.getRequestURI().getRawQuery());
        addFields(fields, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        return fields;
    }

    private static void addFields(Map<String, String> fields, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int split = pair.indexOf('=');
            String name = (split < 0) ? pair : pair.substring(0, split);
            String value = (split < 0) ? "" : pair.substring(split + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Files carry their modification time as Last-Modified, so an unchanged feed can be cached. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        URL file = name.contains("..") ? null : StandInServer.class.getResource("files/" + name);
        if (file == null) {
            reply(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        URLConnection connection = file.openConnection();
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(connection.getLastModified())));
        String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : "application/octet-stream";
        reply(exchange, 200, type, readAll(connection.getInputStream()));
    }

    private List<Element> products(String provider) {
        List<Element> result = new ArrayList<Element>();
        NodeList list = products.getElementsByTagName("PRODUCT");
        for (int i = 0; i < list.getLength(); i++) {
            Element product = (Element) list.item(i);
            if (provider.equals(product.getAttribute("PROVIDER"))) {
                result.add(product);
            }
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return (list.getLength() == 0) ? null : list.item(0).getTextContent().trim();
    }

    private Element product(String provider, String id) {
        for (Element product : products(provider)) {
            if (text(product, "PRODUCT_ID").equals(id)) {
                return product;
            }
        }
        return null;
    }

    /** The price for the country, or null where the product is not sold. */
    private static String price(Element product, String country) {
        NodeList prices = product.getElementsByTagName("PRICE");
        for (int i = 0; i < prices.getLength(); i++) {
            if (((Element) prices.item(i)).getAttribute("COUNTRY").equals(country)) {
                return prices.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    /** The asked-for products that are sold in the country, each with that country's price. */
    private String handangoProducts(Map<String, String> fields) throws Exception {
        List<String> ids = Arrays.asList(fields.getOrDefault("ids", "").split(","));
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) answer.appendChild(answer.createElement("PRODUCTS"));
        for (Element product : products("Handango")) {
            String price = price(product, fields.get("country"));
            if (!ids.contains(text(product, "PRODUCT_ID")) || price == null) {
                continue;
            }
            Element copy = (Element) root.appendChild(answer.importNode(product, true));
            NodeList prices = copy.getElementsByTagName("PRICE");
            while (prices.getLength() > 0) {
                copy.removeChild(prices.item(0));
            }
            add(copy, "PRICE", price);
        }
        return serialize(answer);
    }

    private String handangoPurchase(Map<String, String> fields) throws Exception {
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element order = (Element) answer.appendChild(answer.createElement("ORDER"));
        String orderID = fields.get("mppOrderID");
        add(order, "MPP_ORDER_ID", orderID);
        Element product = product("Handango", fields.get("productID"));
        if (product == null) {
            add(order, "SUCCESS", "false");
            add(order, "RESPONSE_MESSAGE", "Unknown product: " + fields.get("productID"));
        } else if (!isPaid(fields)) {
            add(order, "SUCCESS", "false");
            add(order, "RESPONSE_MESSAGE", "Payment declined: this stand-in takes no payments.");
        } else {
            String reference = "REF-" + orderID;
            add(order, "SUCCESS", "true");
            add(order, "ORDER_REFERENCE_ID", reference);
            add(order, "PROVIDER_ORDER_ID", "H" + nextOrderNumber());
            add(order, "RESPONSE_MESSAGE", "Payment accepted.");
            Element purchased = add(order, "PURCHASED_PRODUCT", null);
            String id = text(product, "PRODUCT_ID");
            add(purchased, "PRODUCT_ID", id);
            add(purchased, "NAME", text(product, "NAME"));
            add(purchased, "PRODUCT_KEY", Integer.toHexString((orderID + "/" + id).hashCode()).toUpperCase());
            add(purchased, "FILE_DOWNLOAD_URL", "http://localhost:" + PORT + "/files/download/" + reference + "/" + id);
        }
        return serialize(answer);
    }

    private synchronized int nextOrderNumber() {
        return 1000 + (++orderCount);
    }

    private static Element add(Element parent, String tag, String text) {
        Element child = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
        if (text != null) {
            child.setTextContent(text);
        }
        return child;
    }

    private static String serialize(Node document) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static String escape(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The Bango purchase page: the product's hidden fields, the phone number, Buy and Close. */
    private String bangoPage(String id) {
        Element product = product("Bango", id);
        if (product == null) {
            return "<html><body><p>Unknown product: " + escape(id) + "</p></body></html>";
        }
        return "<html><body><h3>" + escape(text(product, "NAME")) + "</h3>"
            + "<p>Pay " + escape(price(product, "GB")) + " GBP with your phone bill.</p>"
            + "<form method=\"post\" action=\"/bango\">"
            + "<input type=\"hidden\" name=\"product\" value=\"" + escape(id) + "\">"
            + "<p>Phone number: <input type=\"text\" name=\"phone\" size=\"14\"></p>"
            + "<p><input type=\"submit\" value=\"Buy\"> "
            + "<input type=\"submit\" value=\"Close\" onclick=\"window.close()\"></p>"
            + "</form></body></html>";
    }

    private String bangoAnswer(Map<String, String> fields) {
        String message;
        if (isPaid(fields)) {
            message = "Payment accepted: order B" + nextOrderNumber() + " for " + escape(fields.get("product")) + ".";
        } else {
            message = "Payment not taken: this stand-in takes no payments, and " + escape(fields.get("phone")) + " was not charged.";
        }
        return "<html><body><p>" + message + "</p><form method=\"post\" action=\"/bango\">"
            + "<input type=\"submit\" value=\"Close\" onclick=\"window.close()\"></form></body></html>";
    }
}
