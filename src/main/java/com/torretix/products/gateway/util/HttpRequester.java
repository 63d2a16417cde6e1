/*
 * Posts a set of properties as one URL-encoded form to a fixed URL and treats any status outside
 * 200 to 399 as a failure.
 */
package com.torretix.products.gateway.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * Sends form-encoded POST requests to another site.
 */
public class HttpRequester {
    private URL url;

    public HttpRequester(URL url) {
        this.url = url;
    }

    /**
     * Posts the properties as form fields; an answer other than 2xx or 3xx is an IOException.
     */
    public void sendPostMessage(Properties data) throws IOException {
        StringBuffer body = new StringBuffer();
        Iterator names = data.stringPropertyNames().iterator();
        while (names.hasNext()) {
            String name = (String)names.next();
            if (body.length() > 0) {
                body.append("&");
            }
            // Names and values are each encoded as UTF-8, so a=x y becomes a=x+y; pairs come in
            // the order of the name set, which is not fixed.
            body.append(URLEncoder.encode(name, "UTF-8")).append("=")
                .append(URLEncoder.encode(data.getProperty(name), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx answer counts as success without the target
            // being reached.
            connection.setInstanceFollowRedirects(false);
            // Connecting fails after 5 s and a read after 30 s, both as an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 400) {
                throw new IOException("POST to " + url + " answered " + code);
            }
            InputStream in = connection.getInputStream();
            // The answer is read to the end and dropped.
            while (in.read() != -1) {
            }
            in.close();
        }
        finally {
            // Runs on every path, including when the status check throws.
            connection.disconnect();
        }
    }
}
