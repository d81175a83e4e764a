/*
 * Holds the buyer's card type, number and expiry as four strings and converts them to and from a
 * Map. toMap and fromMap use the same four keys, so whatever toMap writes, fromMap reads back
 * unchanged. clear nulls all four fields.
 */
package com.renverel.catalog.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean to store the buyer's card.
 */
public class PaymentInfo {
    String paymentType;
    String paymentNumber;
    String expirationMonth;
    String expirationYear;

    public void clear() {
        this.paymentType = null;
        this.paymentNumber = null;
        this.expirationMonth = null;
        this.expirationYear = null;
    }

    /**
     * Puts every key, even when its value is null, so the map always has exactly four entries.
     */
    public Map toMap() {
        Map result = new HashMap();
        result.put("paymentType", this.paymentType);
        result.put("paymentNumber", this.paymentNumber);
        result.put("expirationMonth", this.expirationMonth);
        result.put("expirationYear", this.expirationYear);
        return result;
    }

    public static PaymentInfo fromMap(Map aMap) {
        // A null map gives null, not an empty PaymentInfo. A missing key just leaves its field
        // null.
        if (aMap == null) {
            return null;
        }
        PaymentInfo result = new PaymentInfo();
        // A value under one of these keys that is not a String throws ClassCastException.
        result.paymentType = (String)aMap.get("paymentType");
        result.paymentNumber = (String)aMap.get("paymentNumber");
        result.expirationMonth = (String)aMap.get("expirationMonth");
        result.expirationYear = (String)aMap.get("expirationYear");
        return result;
    }
}
