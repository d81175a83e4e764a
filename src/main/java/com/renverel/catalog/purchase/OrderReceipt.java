/*
 * Holds the provisioning service's answer to one order in final fields that only the constructor
 * sets: a success flag, three order identifiers, a response message and the purchased products.
 * PurchasePanel.showReceipt reads it. On failure it shows just the response message. On success it
 * shows the three identifiers and adds one row for each PurchasedProduct.
 */
package com.renverel.catalog.purchase;

import java.util.List;

/**
 * The provisioning service's answer to an order.
 */
public class OrderReceipt {
    private final boolean successful;
    private final String mppOrderID;
    private final String orderReferenceID;
    private final String providerOrderID;
    private final String responseMessage;
    /**
     * A raw list. Callers cast each element to PurchasedProduct, so any other element type fails
     * there with a ClassCastException. The constructor stores the list it is given, not a copy.
     */
    private final List purchasedProducts;

    public OrderReceipt(boolean successful, String mppOrderID, String orderReferenceID,
                        String providerOrderID, String responseMessage, List purchasedProducts) {
        this.successful = successful;
        this.mppOrderID = mppOrderID;
        this.orderReferenceID = orderReferenceID;
        this.providerOrderID = providerOrderID;
        this.responseMessage = responseMessage;
        this.purchasedProducts = purchasedProducts;
    }

    public boolean isSuccessful() {return successful;}
    public String getMPPOrderID() {return mppOrderID;}
    public String getOrderReferenceID() {return orderReferenceID;}
    public String getProviderOrderID() {return providerOrderID;}
    public String getResponseMessage() {return responseMessage;}

    /**
     * A list of PurchasedProduct, empty for a failed order.
     */
    public List getPurchasedProducts() {return purchasedProducts;}
}
