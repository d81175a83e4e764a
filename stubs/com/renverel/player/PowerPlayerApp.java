/*
 * Stand-in for the player application that hosts the catalog; the player is not part of this
 * project. It offers what the catalog reaches by reflection: the one instance, the player's
 * unique identifier and whether Java Web Start started it.
 */
package com.renverel.player;

import java.util.Random;

public class PowerPlayerApp {
    private static final PowerPlayerApp INSTANCE = new PowerPlayerApp();

    private final Long uniqueIdentifier = Long.valueOf(new Random().nextLong() & Long.MAX_VALUE);

    public static PowerPlayerApp instance() {
        return INSTANCE;
    }

    public Long getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public static boolean isWebStarted() {
        return System.getProperty("javawebstart.version") != null;
    }
}
