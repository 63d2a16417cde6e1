/*
 * Starts and stops the gateway through one shared instance. initialize() reads the settings, then
 * opens the database, then starts event processing, in that order because the event manager sizes
 * its pools from the settings just read. close() stops only the event side.
 */
package com.torretix.products.gateway;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.EventManager;
import com.torretix.products.gateway.event.persistance.PersistanceManager;
import com.torretix.products.gateway.util.GatewayException;

/**
 * The running gateway: its settings, database and processor pools.
 */
public class GatewayApplication {
    private static GatewayApplication instance = null;

    private GatewayApplication() {
    }

    public static synchronized GatewayApplication getInstance() {
        if (instance == null) {
            instance = new GatewayApplication();
        }
        return instance;
    }

    public void initialize() throws GatewayException {
        // If the settings file can't be read, this throws before the database or the pools are
        // touched.
        GatewayConfig.getInstance().reload();
        PersistanceManager.getInstance().initialize();
        EventManager.getInstance().initialize();
    }

    public void close() {
        EventManager.getInstance().close();
    }
}
