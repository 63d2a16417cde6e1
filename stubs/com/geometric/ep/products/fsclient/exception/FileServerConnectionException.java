/*
 * STUB: exception of the file-server client stand-in (see FileServerClientFactory).
 */
package com.geometric.ep.products.fsclient.exception;

public class FileServerConnectionException extends Exception {
    public FileServerConnectionException(String message) {
        super(message);
    }
}
