package com.renverel.catalog.purchase;

/**
 * One product of a successful order, with its key and where to download it.
 */
public class PurchasedProduct {
    private final String id;
    private final String name;
    private final String productKey;
    private final String fileDownloadURL;

    public PurchasedProduct(String id, String name, String productKey, String fileDownloadURL) {
        this.id = id;
        this.name = name;
        this.productKey = productKey;
        this.fileDownloadURL = fileDownloadURL;
    }

    public String getID() {return id;}
    public String getName() {return name;}
    public String getProductKey() {return productKey;}
    public String getFileDownloadURL() {return fileDownloadURL;}
}
