/*
 * Stand-in for the player's adapter controller. The co-branding partner's properties are the
 * JVM's system properties, so a run passes Partner-Initial-Catalog-Criteria with -D.
 */
package com.renverel.adapter;

import java.util.Properties;

public class Controller {
    public static Properties getCobrandPartnerProperties() {
        return System.getProperties();
    }
}
