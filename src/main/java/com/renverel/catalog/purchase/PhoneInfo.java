package com.renverel.catalog.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean to store the buyer's phone: carrier, manufacturer and model.
 */
public class PhoneInfo {
    String carrier;
    String manufacturer;
    Device model;

    public void clear() {
        this.carrier = null;
        this.manufacturer = null;
        this.model = null;
    }

    /**
     * The model is kept as its own map, as Device.toMap gives it.
     */
    public Map toMap() {
        Map result = new HashMap();
        result.put("carrier", this.carrier);
        result.put("manufacturer", this.manufacturer);
        result.put("model", (this.model == null) ? null : this.model.toMap());
        return result;
    }

    public static PhoneInfo fromMap(Map aMap) {
        if (aMap == null) {
            return null;
        }
        PhoneInfo result = new PhoneInfo();
        result.carrier = (String)aMap.get("carrier");
        result.manufacturer = (String)aMap.get("manufacturer");
        result.model = Device.fromMap((Map)aMap.get("model"));
        return result;
    }
}
