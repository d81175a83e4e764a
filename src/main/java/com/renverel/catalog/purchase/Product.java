package com.renverel.catalog.purchase;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A product for sale: what the provisioning service tells of it, and the buyer's device.
 */
public class Product {
    String id;
    String name;
    String version;
    String shortDescription;
    String longDescription;
    double priceValue;
    Locale currencyLocale;
    String supportEMail;
    String productURL;
    List devices = new LinkedList();
    private Device selectedDevice;

    public void setID(String id) {this.id = id;}
    public void setName(String name) {this.name = name;}
    public void setShortDescription(String description) {this.shortDescription = description;}
    public void setLongDescription(String description) {this.longDescription = description;}

    public String getID() {return id;}
    public String getName() {return name;}
    public String getVersion() {return version;}
    public String getShortDescription() {return shortDescription;}
    public String getLongDescription() {return longDescription;}
    public double getPriceValue() {return priceValue;}
    public Locale getCurrencyLocale() {return currencyLocale;}
    public String getSupportEMail() {return supportEMail;}
    public String getProductURL() {return productURL;}

    /**
     * The ids of the devices that the product runs on.
     */
    public List getDevices() {return devices;}

    /**
     * The price as shown in the currency of its locale, or null while no price is known.
     */
    public String getPrice() {
        if (currencyLocale == null) {
            return null;
        }
        return NumberFormat.getCurrencyInstance(currencyLocale).format(priceValue);
    }

    /**
     * The buyer's device, or null once cleared.
     */
    public void deviceSelected(Device device) {
        this.selectedDevice = device;
    }
}
