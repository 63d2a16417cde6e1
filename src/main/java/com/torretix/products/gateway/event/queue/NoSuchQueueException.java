/*
 * Thrown when QueueManager finds no blocked queue of that name.
 */
package com.torretix.products.gateway.event.queue;

public class NoSuchQueueException extends Exception {
    public NoSuchQueueException(String message) {
        super(message);
    }
}
