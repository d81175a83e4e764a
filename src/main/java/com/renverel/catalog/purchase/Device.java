/*
 * Holds a device's id, carrier, manufacturer and model as strings. Equality and hash code use only
 * the id, while ordering is by model ignoring case and toString shows the model. toMap and fromMap
 * convert to and from a map keyed id, carrier, manufacturer and model.
 */
package com.renverel.catalog.purchase;

import java.util.HashMap;
import java.util.Map;

public class Device implements Comparable {
    String id;
    String carrier;
    String manufacturer;
    String model;

    public Device(String id, String carrier, String manufacturer, String model) {
        this.id = id;
        this.carrier = carrier;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public String getID() {
        return id;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("id", id);
        map.put("carrier", carrier);
        map.put("manufacturer", manufacturer);
        map.put("model", model);
        return map;
    }


    /**
     * A null map gives null. Absent keys give null fields, and a non-String value throws
     * ClassCastException.
     */
    public static Device fromMap(Map map) {
        if(map == null) {
            return null;
        }
        return new Device(
            (String)map.get("id"),
            (String)map.get("carrier"),
            (String)map.get("manufacturer"),
            (String)map.get("model")
        );
    }

    /**
     * A null id throws NullPointerException here and in hashCode.
     */
    public boolean equals(Object o) {
        if(!(o instanceof Device)) {
            return false;
        }
        Device d = (Device)o;
        return id.equals(d.id);
    }

    /**
     * A non-Device argument makes this device compare greater.
     */
    public int compareTo(Object o) {
        if(!(o instanceof Device)) {
            return 1;
        }
        Device device = (Device)o;
        return model.compareToIgnoreCase(device.model);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return model;
    }
}
