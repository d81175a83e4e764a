package com.renverel.catalog.purchase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static registry of devices parsed from XML, held both by id and nested by carrier, then
 * manufacturer, then id to name. It cannot be instantiated.
 */
public class Devices {

  public static final String ATT = "AT&T";
  public static final String TMOBILE = "T-Mobile";
  public static final String CINGULAR = "Cingular";
  public static final String UNSPECIFIED = "Unspecified";

  // a hashtable of Devices objects (look up device by ID)
  private static Map devicesById = new HashMap();
  // a map of maps: carrier -> manufacturer -> device id -> device name
  private static Map devicesByCarrier = new HashMap();


  static {
    // do tricky hashtable-of-hashtable-of-hashtable thing
    // for doubly well defined sorting.

    // Top-level, by carrier
    // builds a hashtable for each separate entry

    devicesByCarrier.put(ATT, new HashMap());
    // Every carrier constant gets its map here, so the lookup in addDevice never returns null.
    devicesByCarrier.put(TMOBILE, new HashMap());
    devicesByCarrier.put(CINGULAR, new HashMap());
    // this may not be possible at times, but we should do our best with the
    // devices we do have.
    devicesByCarrier.put(UNSPECIFIED, new HashMap());

  }

  private Devices() {
  }


  /**
   * Reads the DEVICE_ID and DEVICE_NAME children, matching tag names in any case. A child supplies
   * text only if it has exactly one child node. If a tag repeats, the later one wins. Adding an id
   * again replaces its entry in devicesById.
   */
  public static void addDevice(Node device) {

    String id = null;
    String rawName = null;
    String manufacturer;
    String carrier;
    String name;
    Node cur;

    NodeList nl = device.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      cur = nl.item(i);
      String tag = cur.getNodeName();
      String data = null;
      if (cur.getChildNodes().getLength() == 1) {
        Node pcd = cur.getChildNodes().item(0);
        data = pcd.getNodeValue();
      }

      if ("DEVICE_ID".equalsIgnoreCase(tag)) {

        id = data;

      } else if ("DEVICE_NAME".equalsIgnoreCase(tag)) {

        rawName = data;
      }
    }

    // A device with no id or no name is skipped without an error.
    if (null == rawName || null == id) {

      return;
    }

    rawName = rawName.trim();
    id = id.trim();
    String theName = rawName;

    // first pick out the manufacturer

    if (rawName.startsWith("LG")) {

      manufacturer = "LG";
      theName = theName.substring("LG".length()).trim();
      // Also drops a hyphen after the prefix, so "LG-VX8000" becomes "VX8000".
      if ('-' == theName.charAt(0)) {
        theName = theName.substring(1);
      }

    }
    // special case for O2
    else if (rawName.startsWith("O2")) {
      manufacturer = "O2";
      theName = theName.substring("O2".length()).trim();
    }

    else if (rawName.startsWith("Samsung")) {
      manufacturer = "Samsung";
      theName = theName.substring("Samsung".length()).trim();
    } else if (rawName.startsWith("Sendo")) {
      manufacturer = "Sendo";
      theName = theName.substring("Sendo".length()).trim();
    } else if (rawName.startsWith("Sony Ericsson")) {
      manufacturer = "Sony Ericsson";
      theName = theName.substring("Sony Ericsson".length()).trim();
    } else {

      // Default rule: the first word is the manufacturer. "Nokia 6230-Cingular" gives "Nokia" and
      // "6230-Cingular". "Sony Ericsson" contains a space, so it must be matched above, before
      // this rule.
      int spaceIndex = theName.indexOf(' ');

      // A one-word name is used as both the manufacturer and the name.
      if (spaceIndex >= 0) {

        manufacturer = theName.substring(0, spaceIndex).trim();
        theName = theName.substring(spaceIndex, theName.length()).trim();
      } else {
        // device has no separate manufacturer, but it did have a name.

        manufacturer = theName;
      }
    }

    // Pick out the carrier
    if (theName.endsWith("-AT&amp;T")) {
      // The suffix is compared as literal text, entity included.
      carrier = ATT;
      theName = theName.substring(0, theName.length() - "-AT&amp;T".length()).trim();
    } else if (theName.endsWith("-Cingular")) {
      carrier = CINGULAR;
      theName = theName.substring(0, theName.length() - "-Cingular".length()).trim();
    } else if (theName.endsWith("-TMobile")) {
      carrier = TMOBILE;
      theName = theName.substring(0, theName.length() - "-TMobile".length()).trim();
    }
    // more specifically, if the device doesn't have a specific carrier name,
    // and we *can't* get one from the listing, then we don't know the carrier.
    else {
      carrier = UNSPECIFIED;
    }

    name = theName;

    Map carriermap = (Map) devicesByCarrier.get(carrier);

    Map manumap = (Map) carriermap.get(manufacturer);

    if (null == manumap) {

      manumap = new HashMap();
      carriermap.put(manufacturer, manumap);
    }

    manumap.put(id, name);

    devicesById.put(id, new Device(id, carrier, manufacturer, name));
  }

  /**
   * Returns carrier to manufacturer to a Set of Device for the product's ids. Unknown ids are
   * skipped. The result is empty, never null, when nothing matches.
   */
  public static Map filterDevicesForProduct(Product product) {

    Device device;

    // build a map of carrier -> manufacturer -> devices for this product
    HashMap returnMap = new HashMap();

    // add each known device referenced in the product's device id list
    // to the result map.

    for (Object o : product.getDevices()) {

      device = (Device) devicesById.get(o);
      if (device == null) {
        continue;
      }

      String carrier = device.getCarrier();
      // if it has a carrier, then we'll add it once only to that carrier
      if (!UNSPECIFIED.equals(carrier)) {
        addDeviceToCarrierMap(device, device.getCarrier(), returnMap);
      }
      // if the device has no specific carrier, then we'll add it to
      // each of the carriers to which this product sells
      else {
        // Devices with no known carrier are listed under every carrier that ShoppingCart reports.
        for (Object carrierObj : ShoppingCart.getAllCarriers()) {
          addDeviceToCarrierMap(device, carrierObj, returnMap);
        }
      }
    }
    return returnMap;
  }

  /**
   * Creates the carrier map and the manufacturer set on first use.
   */
  private static void addDeviceToCarrierMap(Device device, Object carrier, Map returnMap) {

    // get the result map or build it up
    Map carrierMap = (Map) returnMap.get(carrier);
    if (carrierMap == null) {
      carrierMap = new HashMap();
      returnMap.put(carrier, carrierMap);
    }
    // get or build up manufacturer set
    Set manufacturerSet = (Set) carrierMap.get(device.getManufacturer());
    if (manufacturerSet == null) {
      manufacturerSet = new HashSet();
      carrierMap.put(device.getManufacturer(), manufacturerSet);
    }
    manufacturerSet.add(device);
  }


}
