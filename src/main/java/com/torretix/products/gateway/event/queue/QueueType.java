package com.torretix.products.gateway.event.queue;

/**
 * LOCAL queues hold the events a site received from its clients, REMOTE queues the events it
 * processes for other sites.
 */
public enum QueueType {
    /**
     * These names are matched as strings by QueueManager.getQueue(name, typeName, stateName).
     */
    LOCAL, REMOTE;

    public String getName() {
        return name();
    }
}
