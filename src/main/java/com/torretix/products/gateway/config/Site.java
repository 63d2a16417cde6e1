package com.torretix.products.gateway.config;

/**
 * One gateway site of the site map; its URL is the base of its servlets.
 */
public class Site {
    private String id;
    private String url;

    public Site(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    /**
     * Null when site.ID.url is not set. Servlet paths are appended to it as is.
     */
    public String getUrl() {
        return url;
    }
}
