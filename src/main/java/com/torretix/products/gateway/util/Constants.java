package com.torretix.products.gateway.util;

/**
 * Values shared by the whole gateway.
 */
public class Constants {
    /**
     * Name of the system property that holds the gateway home; set from the web.xml
     * context parameter GATEWAY_HOME_KEY when the application starts.
     */
    public static String GATEWAY_HOME_KEY = "gateway.home";
}
