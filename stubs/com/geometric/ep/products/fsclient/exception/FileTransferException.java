/*
 * STUB: exception of the file-server client stand-in (see FileServerClientFactory).
 */
package com.geometric.ep.products.fsclient.exception;

public class FileTransferException extends Exception {
    public FileTransferException(String message) {
        super(message);
    }
}
