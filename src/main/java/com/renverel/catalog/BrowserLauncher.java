package com.renverel.catalog;

import java.io.IOException;

/**
 * Opens a URL in the system's browser.
 */
public class BrowserLauncher {

    /**
     * @throws IOException when no browser can be started.
     */
    public static void openURL(String url) throws IOException {
        if (Catalog.isWin()) {
            Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
        } else {
            Runtime.getRuntime().exec(new String[] {"xdg-open", url});
        }
    }
}
