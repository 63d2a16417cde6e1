/*
 * Starts and stops the gateway application as a servlet context listener. On context start it
 * copies the GATEWAY_HOME_KEY and DS_NAME init parameters into static fields, publishes the
 * gateway home as system properties, configures log4j from the home's config/log4j.xml, writes
 * startup banners and then initializes the GatewayApplication singleton. On context stop, or when
 * initialization throws, close() writes a shutdown banner and closes the same singleton, logging
 * any exception instead of passing it on.
 */
package com.torretix.products.gateway;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.persistance.PersistanceManager;
import com.torretix.products.gateway.util.Constants;
import com.torretix.products.gateway.util.LoggerUtil;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Gateway Application Event Listener; invoked when the application server starts/stops the application.
 */
public class AppEventListener implements ServletContextListener {
    private static Logger startupLogger = LoggerUtil.getStartupLogger(AppEventListener.class);
    private static Logger shutdownLogger = LoggerUtil.getShutdownLogger(AppEventListener.class);

    private static Logger debugLogger = LoggerUtil.getDebugLogger(AppEventListener.class);

    public void contextInitialized(ServletContextEvent contextEvent) {
        initialize(contextEvent.getServletContext());
    }

    public void contextDestroyed(ServletContextEvent ctx) {
        close();
    }

    private void initialize(ServletContext ctx) {
        // The init parameters go into static fields before GatewayConfig.getGatewayHome is called,
        // so code that later reads Constants.GATEWAY_HOME_KEY or PersistanceManager.DS_NAME sees
        // the values from this context.
        String gatewayHomeKey = ctx.getInitParameter("GATEWAY_HOME_KEY");
        String dsName = ctx.getInitParameter("DS_NAME");
        Constants.GATEWAY_HOME_KEY = gatewayHomeKey;
        PersistanceManager.DS_NAME = dsName;
        // Expose the gateway home as system properties
        String gatewayHome = GatewayConfig.getGatewayHome();

        // Both properties are set before log4j is configured, so the log4j.xml loaded next can
        // refer to the gateway home through system-property substitution.
        System.setProperty("GATEWAY_HOME", gatewayHome);
        System.setProperty(Constants.GATEWAY_HOME_KEY, gatewayHome);
        DOMConfigurator.configure(GatewayConfig.getGatewayHome() + "/config/log4j.xml");
        // The banners are logged at fatal, the highest level, so they pass any threshold the log4j
        // configuration sets short of turning the logger off.
        startupLogger.fatal("");
        startupLogger.fatal("************************************************");
        startupLogger.fatal("Starting Gateway Application");
        startupLogger.fatal("************************************************");
        debugLogger.fatal("");
        debugLogger.fatal("************************************************");
        debugLogger.fatal("Debug log for Gateway Application Started at " + new Date());
        debugLogger.fatal("************************************************");

        try {
            GatewayApplication.getInstance().initialize();
            startupLogger.info("Gateway Application Started.");
        }
        catch (Exception e) {
            startupLogger.error("Exception occured during Gateway initialization. Application could not be started.", e);
            close();
        }
    }

    private void close() {
        shutdownLogger.fatal("");
        shutdownLogger.fatal("************************************************");
        shutdownLogger.fatal("Closing Gateway Application");
        shutdownLogger.fatal("************************************************");
        try {
            GatewayApplication.getInstance().close();
        }
        catch (Exception e) {
            shutdownLogger.error("Exception occured during closing Gateway application", e);
        }
        shutdownLogger.info("Gateway Application Closed.");
    }
}
