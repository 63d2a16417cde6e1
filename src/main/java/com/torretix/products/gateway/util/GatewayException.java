/*
 * Checked gateway failure, built from a message or from a cause.
 */
package com.torretix.products.gateway.util;

public class GatewayException extends Exception {

    public GatewayException(String message) {
        super(message);
    }

    public GatewayException(Throwable cause) {
        super(cause);
    }
}
