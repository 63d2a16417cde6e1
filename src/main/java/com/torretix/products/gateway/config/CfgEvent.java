package com.torretix.products.gateway.config;

/**
 * A configured event: whether its sender waits for the response, and where it is processed
 * (LocalOnly or RemoteOnly).
 */
public class CfgEvent {
    private String name;
    private boolean synchronous;
    private String processingLocations;

    /**
     * processingLocations is kept as given. EventConfig puts in LocalOnly only when the setting is
     * missing.
     */
    public CfgEvent(String name, boolean synchronous, String processingLocations) {
        this.name = name;
        this.synchronous = synchronous;
        this.processingLocations = processingLocations;
    }

    public String getName() {
        return name;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public String getProcessingLocations() {
        return processingLocations;
    }
}
