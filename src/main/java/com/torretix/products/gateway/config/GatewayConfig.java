package com.torretix.products.gateway.config;

import com.torretix.products.gateway.util.Constants;
import com.torretix.products.gateway.util.GatewayException;
import com.torretix.products.gateway.util.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The gateway settings, read from GATEWAY_HOME/config/gateway.properties by reload(), which
 * GatewayApplication.initialize() calls at start. Paths in the settings are taken relative
 * to the gateway home unless they are absolute.
 */
public class GatewayConfig {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(GatewayConfig.class);

    private static GatewayConfig instance = null;

    /**
     * Until reload() runs, settings are empty: no sites, no events, and every getter returns its
     * default or null.
     */
    private Properties settings = new Properties();
    private SiteMapConfig siteMapConfig = new SiteMapConfig(settings);
    private EventConfig eventConfig = new EventConfig(settings);

    private GatewayConfig() {
    }

    public static synchronized GatewayConfig getInstance() {
        if (instance == null) {
            instance = new GatewayConfig();
        }
        return instance;
    }

    public static String getGatewayHome() {
        return System.getProperty(Constants.GATEWAY_HOME_KEY);
    }

    /**
     * Reads the settings file again; the site map and the configured events are replaced.
     */
    public synchronized void reload() throws GatewayException {
        String path = getGatewayHome() + File.separator + "config" + File.separator + "gateway.properties";
        // The file is read into a new Properties first, so a failed read leaves the previous
        // settings, site map and events in place.
        Properties newSettings = new Properties();
        try {
            InputStream in = new FileInputStream(path);
            try {
                newSettings.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            throw new GatewayException("Gateway settings " + path + " could not be read: " + e.getMessage());
        }
        settings = newSettings;
        siteMapConfig = new SiteMapConfig(newSettings);
        eventConfig = new EventConfig(newSettings);
        debugLogger.info("Gateway settings read from " + path);
    }

    private String getPath(String key) {
        // A missing key gives an empty path, which resolves to the gateway home itself. On a
        // Unix-like system, logs/audit.log with home /opt/gw gives /opt/gw/logs/audit.log.
        File file = new File(settings.getProperty(key, ""));
        if (!file.isAbsolute()) {
            file = new File(getGatewayHome(), file.getPath());
        }
        return file.getPath();
    }

    public String getLocalAuditLogFilePath() {
        return getPath("localAuditLogFile");
    }

    public String getMergedAuditLogFilePath() {
        return getPath("mergedAuditLogFile");
    }

    public String getRootShadowDirPath() {
        return getPath("rootShadowDir");
    }

    public String getRemoteAuditLogFileName() {
        return settings.getProperty("remoteAuditLogFileName");
    }

    public String getLocalHostName() {
        return settings.getProperty("localHostName");
    }

    /**
     * @return the password of the admin user, null when none is set
     */
    public String getAdminPassword() {
        return settings.getProperty("adminPassword");
    }

    /**
     * @return the whole-number setting key, or defaultValue when it is not set
     */
    public int getIntSetting(String key, int defaultValue) {
        String value = settings.getProperty(key);
        // The value is trimmed, so " 4 " gives 4. A value that is not a number throws
        // NumberFormatException rather than returning the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public SiteMapConfig getSiteMapConfig() {
        return siteMapConfig;
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }
}
