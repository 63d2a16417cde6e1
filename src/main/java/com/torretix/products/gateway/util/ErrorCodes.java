package com.torretix.products.gateway.util;

/**
 * Error codes shown on the error page.
 */
public class ErrorCodes {
    public static final int UNKNOWN_ERROR = 1000;
    /**
     * This code is shown for an unknown value of the action request parameter.
     */
    public static final int INVALID_ACTION_ERROR = 1001;
}
