package com.torretix.products.gateway.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The sites this gateway knows: settings selfSiteId, sites (a comma separated list of ids)
 * and site.ID.url for each of them.
 */
public class SiteMapConfig {
    private String selfSiteId;
    private LinkedHashMap sites = new LinkedHashMap();

    public SiteMapConfig(Properties settings) {
        // Null when the setting is missing, and getSelfSite() then returns null.
        selfSiteId = settings.getProperty("selfSiteId");
        StringTokenizer ids = new StringTokenizer(settings.getProperty("sites", ""), ",");
        while (ids.hasMoreTokens()) {
            String id = ids.nextToken().trim();
            // Ids are trimmed and kept in listed order. An id without site.ID.url still gets a
            // site, with a null URL.
            sites.put(id, new Site(id, settings.getProperty("site." + id + ".url")));
        }
    }

    public Site getSelfSite() {
        return getSite(selfSiteId);
    }

    public Site getSite(String siteId) {
        return (Site)sites.get(siteId);
    }

    public boolean isKnownSite(String siteId) {
        return sites.containsKey(siteId);
    }

    /**
     * @return the ids of every site but this one
     */
    public List getAllRemoteSites() {
        List remoteSites = new ArrayList(sites.keySet());
        // Removes only the self id. Example: sites A,B,C with self B gives [A, C].
        remoteSites.remove(selfSiteId);
        return remoteSites;
    }
}
