/*
 * Sends HTTP pings that describe catalog and purchase events, and posts purchase confirmation
 * details to an email-confirmation address. A static initializer reads the ping base URL and
 * builds a User-Agent from JVM and time-zone properties, then adds the player's version,
 * identifier and web-start flag, which it gets by reflection; each ping and confirmation request
 * carries that header. The buy pings and ping return at once unless the player reported being
 * web-started. They build their URL-encoded path on the caller's thread and hand it to _ping on a
 * new thread. Network errors are printed and never reach the caller.
 */
package com.renverel.catalog;

import com.renverel.catalog.purchase.OrderReceipt;
import com.renverel.catalog.purchase.PurchasedProduct;
import com.renverel.catalog.purchase.ShoppingCart;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Provide network utility methods... pings and what not
 */
public class NetworkUtility {
	// Types of pings
	public static final String OPEN_TYPE             = "open";
	public static final String EXTERNAL_LINK_TYPE    = "externalLink";
	public static final String INTERNAL_LINK_TYPE    = "internalLink";
	public static final String CATALOG_TYPE          = "catalog";
	public static final String UNLISTED_DEVICE_TYPE  = "unlistedDevice";
	public static final String BUY_FEATURE           = "buy";
    
	/**
	 * Action names sent as the second path segment of buy pings, after the buy feature.
	 */
	private static final String WINDOW_OPEN_ACTION          = "openWindow";
	private static final String DEVICE_SELECT_ACTION        = "deviceSelected";
    public static final String PURCHASE_ATTEMPT_ACTION     = "purchaseAttempt";
    private static final String SUCCESSFUL_PURCHASE_ACTION  = "purchaseSuccessful";
    private static final String FAILURE_PURCHASE_ACTION     = "purchaseFailed";

	/**
	 * Base URL that every ping path is appended to: the mpp.webstart.url system property if set,
	 * else the webstartURL key of the PowerPlayer resource bundle.
	 */
	private static String pingLocation = null;
	/**
	 * Checked by ping and by each buy ping; it stays false unless the last reflective call in the
	 * static initializer succeeds and returns true, so any earlier failure there silences those
	 * pings.
	 */
	private static boolean webStarted = false;
	private static String USER_AGENT;
	private static String USER_AGENT_ID;
	static {
		try {
			// Determine the webstart ping URL
			pingLocation = System.getProperty("mpp.webstart.url");
			if (pingLocation == null) {
				pingLocation = ResourceBundle.getBundle("PowerPlayer",Locale.getDefault()).getString("webstartURL");
				if (pingLocation == null) {
					pingLocation = "http://webstart.player.example";
				}
			}
		
			// Build the base user agent
			float offset = TimeZone.getDefault().getRawOffset() / (3600f * 1000f);
			char offsetWith = '+';
			if (offset < 0.0f) {
				offsetWith = '-';
			}
	        // Yields Java/version/language_country/GMT, then the signed hours, then /arch/os
	        // name/os version/mpowerplayer/; a -5.0 offset gives GMT-5.0, and the player version
	        // is appended after the final slash.
	        StringBuilder buffer = new StringBuilder()
	          .append("Java")
	          .append('/').append(System.getProperty("java.version"))
	          .append('/').append(System.getProperty("user.language"))
	          .append('_').append(System.getProperty("user.country"))
	          .append('/').append(TimeZone.getTimeZone("GMT").getID())
	          .append(offsetWith).append(Math.abs(offset))
	          .append('/').append(System.getProperty("os.arch"))
	          .append('/').append(System.getProperty("os.name"))
	          .append('/').append(System.getProperty("os.version"))
	          .append("/mpowerplayer/")
	          ; 
			USER_AGENT = buffer.toString();
			
			/*
			 * Now add the MPP player specific things - the player is accessed
			 * via reflection.
			 */
			Class ppaClass = Class.forName("com.renverel.player.PowerPlayerApp");
			USER_AGENT += ppaClass.getPackage().getImplementationVersion();
			Method m = ppaClass.getMethod("instance", (Class[]) null);
			Object ppa = m.invoke(null, (Object[]) null);
			m = ppaClass.getMethod("getUniqueIdentifier", (Class[]) null);
			Long id = (Long) m.invoke(ppa, (Object[]) null);
			// The identifier is sent as lowercase hex, so 255 becomes ff.
			USER_AGENT_ID = Long.toHexString(id);
			m = ppaClass.getMethod("isWebStarted", (Class[]) null);
			webStarted = (Boolean)  m.invoke(null, (Object[]) null);
		} catch (Exception e) {
            // Any failure, such as a missing bundle or player class, is only logged; fields
            // assigned before the failure keep their values.
            System.err.println("ERROR [catalog.purchase.NetworkUtility]: Could not get the PowerPlayerApp class.");
		}
	}

	/**
	 * With the identifier, "/" and the hex identifier are appended; if the static initializer
	 * stopped before that assignment, the text null is appended instead.
	 */
	public static String getUserAgent(boolean withIdentifier) {
		if (withIdentifier) {
			return USER_AGENT + "/" + USER_AGENT_ID;
		} else {
			return USER_AGENT;
		}
	}
	
    // Purchase Pings      //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void buyWindowOpenedPing(ShoppingCart cart) {
		if (webStarted == false) {return;}

		// The cart is read here on the calling thread and only the finished string crosses to the
		// background thread, so later cart changes don't alter the ping.
		final String info = getProductInfo(cart);
		// A new thread per ping keeps the network round trip off the caller.
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
					_ping(BUY_FEATURE, WINDOW_OPEN_ACTION, info);
				}
			}
		);
		t.start();
	}

	public static void buyDeviceSelectedPing(ShoppingCart cart) {
		if (webStarted == false) {return;}

		// The path after the action is the product segments, then carrier/manufacturer/model.
		final String info = getProductInfo(cart) + "/" + getDeviceInfo(cart);
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
					_ping(BUY_FEATURE, DEVICE_SELECT_ACTION, info);
				}
			}
		);
		t.start();
	}

	public static void buyPurchaseAttemptPing(ShoppingCart cart) {
		if (webStarted == false) {return;}

		// UTF-8 is a charset every Java platform must support, so this catch is not expected to
		// run; if it did, the provider segment would read null.
		String providerCode = null;
		try {
			providerCode = URLEncoder.encode(cart.getProvisioningServer(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The provisioning server is encoded as one segment, so slashes in it don't add path
		// levels.
		final String info = getProductInfo(cart) + "/" + getDeviceInfo(cart) + "/" + providerCode;
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
					_ping(BUY_FEATURE, PURCHASE_ATTEMPT_ACTION, info);
				}
			}
		);
		t.start();
	}
	
	public static void buyPurchaseCompletePing(ShoppingCart cart, OrderReceipt receipt, boolean success) {
		if (webStarted == false) {return;}

		String providerCode = null;
		try {
			providerCode = URLEncoder.encode(cart.getProvisioningServer(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The trailing order segments differ by outcome (see getOrderInfo); success only chooses
		// the action name below.
		final String info = getProductInfo(cart) + "/" + getDeviceInfo(cart) + "/" + providerCode + "/" + getOrderInfo(receipt, success);
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
                    if (success) {
                        _ping(BUY_FEATURE, SUCCESSFUL_PURCHASE_ACTION, info);
                    } else {
                        _ping(BUY_FEATURE, FAILURE_PURCHASE_ACTION, info);
                    }
				}
			}
		);
		t.start();
	}
	
	// Standard pings ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void ping(String type, String subType, String obj) {
		// Unlike the buy pings, callers pass raw segments, and obj is placed in the URL as given,
		// so it must already be encoded.
		if (webStarted == false) {return;}

    	Thread t = new Thread(new Runnable() {
				@Override public void run() {
					_ping(type, subType, obj);
				}
    		}
    	);
    	t.start();
    }

	protected static final void _ping(String type, String subType, String obj) {
		try {
			// Only whitespace is escaped in type and subType: " open window " is trimmed and
			// becomes open%20window.
			if (type != null) {type = type.trim().replaceAll("\\s","%20");}
			if (subType != null) {subType = subType.trim().replaceAll("\\s","%20");}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With all three parts the URL is pingLocation/buy/openWindow/info; a null subType or obj
		// drops its segment, while a null type still adds /null.
		String pingURL = pingLocation + "/" +type;
		if (subType != null) {pingURL += "/" + subType;}
		if (obj != null) {pingURL += "/" + obj;}
		try {
			URL url = new URL(pingURL);
			URLConnection urlconn = url.openConnection();
			// Set the user agent
			urlconn.addRequestProperty("User-Agent", getUserAgent(true));
			// Referer is the fixed catalog address when the midlet source property is catalog,
			// else the midlet URL property if it is set and non-empty, else it is left out.
			if ("catalog".equals(System.getProperty("mpp.midlet.source"))) {
				urlconn.addRequestProperty("Referer", "http://catalog.player.example");				
			} else if ((System.getProperty("mpp.midlet.url") != null) && (!System.getProperty("mpp.midlet.url").equals(""))) {
				urlconn.addRequestProperty("Referer", System.getProperty("mpp.midlet.url"));
			}
			// Reading a header makes the connection send the request; the response body is never
			// read.
			urlconn.getContentType();
		} catch (MalformedURLException e) {
			System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + e.getMessage());
		} catch(IOException e) {
			System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + e.getMessage());
		}
	}
	
	/**
	 * Pattern 0.00 drops any currency symbol and always shows two decimals, so 1.5 formats as
	 * 1.50.
	 */
	private static final NumberFormat noSymbolCurrencyFormatter = new DecimalFormat("0.00");
	/** Extract the basic product information for purchase in a standard format */
	private static String getProductInfo(ShoppingCart cart) {
		try {
			String priceStr = null;
			if (cart.getProduct().getCurrencyLocale() != null) {
				// Price becomes the ISO currency code followed by the amount, as in USD1.50;
				// without a currency locale the segment is UnknownPrice.
				priceStr = Currency.getInstance(cart.getProduct().getCurrencyLocale()).getCurrencyCode() + noSymbolCurrencyFormatter.format(cart.getProduct().getPriceValue());
			} else {
				priceStr = "UnknownPrice";
			}
			// Each value is encoded on its own, so a slash inside a name stays inside its segment,
			// giving id/name/vendor/version/price.
			return URLEncoder.encode(cart.getProduct().getID(), "UTF-8")
				+ "/" + URLEncoder.encode(cart.getAppProperties().getProperty("MIDlet-Name"), "UTF-8")
				+ "/" + URLEncoder.encode(cart.getAppProperties().getProperty("MIDlet-Vendor"), "UTF-8")
				+ "/" + URLEncoder.encode(cart.getAppProperties().getProperty("MIDlet-Version"), "UTF-8")
				+ "/" + URLEncoder.encode(priceStr, "UTF-8")
				;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when encoding fails, so the caller's info would then begin with null.
		return null;
	}
	
	/** Extract the basic device information for purchase in a standard format */
	private static String getDeviceInfo(ShoppingCart cart) {
		try {
			// Three segments: carrier/manufacturer/model.
			return URLEncoder.encode(cart.getCarrier(), "UTF-8")
				+ "/" + URLEncoder.encode(cart.getManufacturer(), "UTF-8")
				+ "/" + URLEncoder.encode(cart.getModel().getModel(), "UTF-8")
				;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String getOrderInfo(OrderReceipt receipt, boolean success) {
		String str;
		// Origin is mpowerplayer when the mpp.origin property is unset.
		String origin = System.getProperty("mpp.origin", "mpowerplayer");
		try {
			str = URLEncoder.encode(origin, "UTF-8") + "/";
			// Success gives origin/order ID/reference ID/provider order ID; failure gives
			// origin/encoded response message.
			if (success) {
                str += 
				    URLEncoder.encode(receipt.getMPPOrderID(), "UTF-8")
                  + "/" + URLEncoder.encode(receipt.getOrderReferenceID(), "UTF-8")
                  + "/" + URLEncoder.encode(receipt.getProviderOrderID(), "UTF-8")
                  ;
            } else {
                str += URLEncoder.encode(receipt.getResponseMessage(), "UTF-8");
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return str;
	}

	// Confirmation Email ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void requestConfirmationEmail(ShoppingCart cart, OrderReceipt orderReceipt, String provisioner) {
		// The request runs on its own thread and, unlike the pings, is not gated by the web-start
		// flag.
		Thread t = new Thread(new Runnable() {
				@Override public void run() {
						_requestConfirmationEmail(cart, orderReceipt, provisioner);
					}
				}
			);
			t.start();
	}
	
	protected static final void _requestConfirmationEmail(ShoppingCart cart, OrderReceipt orderReceipt, String provisioner) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",Locale.getDefault());
			// The encoded email address becomes the last path segment of the configured URL, and
			// it is also sent in the body.
			String emailURL = bundle.getString("emailConfirmURL");
			try {
				emailURL += "/" +URLEncoder.encode(cart.getEMailAddress(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			URL url = new URL(emailURL);
			URLConnection urlconn = url.openConnection();
			urlconn.addRequestProperty("User-Agent", getUserAgent(true));
			// Output must be enabled before getOutputStream is called; caches are turned off so
			// each request goes to the server.
			urlconn.setDoInput(true);
			urlconn.setDoOutput(true);
			urlconn.setUseCaches(false);
			DataOutputStream printOut = new DataOutputStream(urlconn.getOutputStream());
			
			// The body is form-encoded text in the order below; addParameter leaves out null
			// values.
			StringBuffer b = new StringBuffer();
			addParameter(b, "provisioner", provisioner);
			addParameter(b, "firstName", cart.getFirstName());
			addParameter(b, "lastName", cart.getLastName());
			addParameter(b, "address1", cart.getAddress1());
			addParameter(b, "address2", cart.getAddress2());
			addParameter(b, "city", cart.getCity());
			addParameter(b, "state", cart.getState());
			addParameter(b, "zip", cart.getZipCode());
			if (cart.getCountry() != null) {
				addParameter(b, "country", cart.getCountry());
			}
			addParameter(b, "email", cart.getEMailAddress());
			addParameter(b, "phoneNumber", formatPhoneNumber(cart.getPhoneNumber()));
			addParameter(b, "carrier", cart.getCarrier());
			addParameter(b, "device", cart.getManufacturer() + " " + cart.getModel());
			addParameter(b, "productVendor", cart.getAppProperties().getProperty("MIDlet-Vendor"));
			addParameter(b, "productVersion", cart.getProduct().getVersion());
			addParameter(b, "productSupportEmail", cart.getProduct().getSupportEMail());
			addParameter(b, "productURL", cart.getProduct().getProductURL());
			addParameter(b, "provisionerOrderID", orderReceipt.getOrderReferenceID());
			addParameter(b, "mppOrderID", orderReceipt.getMPPOrderID());
			addParameter(b, "purchasePrice", cart.getProduct().getPrice());
			PurchasedProduct purchInfo = null;
			List products = orderReceipt.getPurchasedProducts();
			// Each purchased product adds its own productID, productName, productRegKey and
			// fileDownloadURL pairs, so these names repeat once per product.
			for (Iterator i = products.iterator(); i.hasNext();) {
				purchInfo = (PurchasedProduct) i.next();
				addParameter(b, "productID", purchInfo.getID());
				addParameter(b, "productName", purchInfo.getName());
				addParameter(b, "productRegKey", purchInfo.getProductKey());
				addParameter(b, "fileDownloadURL", purchInfo.getFileDownloadURL());
			}
			try {
				// writeBytes keeps only the low byte of each char, which loses nothing here
				// because the parameter names and URL-encoded values are plain ASCII.
				printOut.writeBytes(b.toString());
				printOut.flush();
			} finally {
				// Closing in finally releases the stream even when the write fails.
				printOut.close();
			}

			// Reading a header after the body is closed completes the request; the response itself
			// is ignored.
			urlconn.getContentType();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only 10 or 11 character strings are reformatted: 15551234567 gives 1 555 123 4567 and
	 * 5551234567 gives 555 123 4567; other lengths come back unchanged.
	 */
	private static String formatPhoneNumber(String numberStr) {
		String region = "";
		if (numberStr.length() == 11) {
			region = numberStr.charAt(0) + " ";
			numberStr = numberStr.substring(1);
		}
		
		if (numberStr.length() == 10) {
			numberStr = region + numberStr.substring(0,3) + " " + numberStr.substring(3,6) + " " + numberStr.substring(6,10);
		}
		
		return numberStr;
	}
	
	/**
	 * Appends arg=value with & only between pairs, and only the value is URL-encoded: ("city",
	 * "New York") on an empty buffer gives city=New+York.
	 */
	private static void addParameter(StringBuffer buffer, String arg, String value) {
		// A null value adds nothing, not even its name.
		if (value == null) {return;}
		
		if (buffer.length() > 0) {
			buffer.append("&");
		}
		buffer.append(arg);
		buffer.append("=");
		try {
			buffer.append(URLEncoder.encode(value,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
