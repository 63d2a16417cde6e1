package com.torretix.products.gateway.event.queue;

/**
 * READY: the head event may be taken; BUSY: the head event is being handled; BLOCKED: the
 * head event failed and waits for an administrator.
 */
public enum QueueState {
    /**
     * takeReadyEvent moves READY to BUSY. returnEvent moves BUSY to READY or BLOCKED. Unblocking
     * moves BLOCKED to READY.
     */
    READY, BUSY, BLOCKED;

    public String getName() {
        return name();
    }
}
