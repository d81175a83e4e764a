/*
 * Holds the buyer's contact and address fields as package-private strings that ShoppingCart reads
 * and writes directly. toMap and fromMap convert to and from a HashMap keyed by field name, which
 * is the form ShoppingCart saves through its handler. clone copies each field, and equals and
 * hashCode keep identity semantics.
 */
package com.renverel.catalog.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean to store user data.
 */
public class UserInfo {
    String phoneNumber; 
    String firstName;
    String lastName;
    String address1;
    String address2;
    String city;
    String state;
    String country;
    String zipCode;
    String eMailAddress;

    public void clear() {
        this.phoneNumber = null;
        this.firstName = null;
        this.lastName = null;
        this.address1 = null;
        this.address2 = null;
        this.city = null;
        this.state = null;
        this.country = null;
        this.zipCode = null;
        this.eMailAddress = null;
    }

    /**
     * Every key is present, with a null value for each unset field.
     */
    public Map toMap() {
        Map result = new HashMap();
        result.put("phoneNumber", this.phoneNumber);
        result.put("firstName", this.firstName);
        result.put("lastName", this.lastName);
        result.put("address1", this.address1);
        result.put("address2", this.address2);
        result.put("city", this.city);
        result.put("state", this.state);
        result.put("country", this.country);
        result.put("zipCode", this.zipCode);
        result.put("eMailAddress", this.eMailAddress);
        return result;
    }


    /**
     * Missing keys give null fields, a non-String value throws ClassCastException, and a null map
     * gives null.
     */
    public static UserInfo fromMap(Map aMap) {
        if (aMap == null)
        {
            return null;
        }

        UserInfo result = new UserInfo();
        result.phoneNumber = (String)aMap.get("phoneNumber");
        result.firstName = (String)aMap.get("firstName");
        result.lastName = (String)aMap.get("lastName");
        result.address1 = (String)aMap.get("address1");
        result.address2 = (String)aMap.get("address2");
        result.city = (String)aMap.get("city");
        result.state = (String)aMap.get("state");
        result.country = (String)aMap.get("country");
        result.zipCode = (String)aMap.get("zipCode");
        result.eMailAddress = (String)aMap.get("eMailAddress");

        return result;
    }


    /**
     * Copies field by field; the strings are shared, which is harmless since strings are
     * immutable.
     */
    public Object clone() {
        UserInfo result = new UserInfo();
        result.phoneNumber = this.phoneNumber;
        result.firstName = this.firstName;
        result.lastName = this.lastName;
        result.address1 = this.address1;
        result.address2 = this.address2;
        result.city = this.city;
        result.state = this.state;
        result.country = this.country;
        result.zipCode = this.zipCode;
        result.eMailAddress = this.eMailAddress;

        return result;
    }


    public boolean equals(Object another) {
        return super.equals(another);
    }


    public int hashCode() {
        return super.hashCode();
    }
}
