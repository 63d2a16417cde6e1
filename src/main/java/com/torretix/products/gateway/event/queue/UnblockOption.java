package com.torretix.products.gateway.event.queue;

/**
 * What unblocking a queue does with its failed head event.
 */
public enum UnblockOption {
    /**
     * RETRY resets the event's retry counter. REMOVE drops the failed head event.
     */
    RETRY_FAILED_EVENT, REMOVE_FAILED_EVENT
}
