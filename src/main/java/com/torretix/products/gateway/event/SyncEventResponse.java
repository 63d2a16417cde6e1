package com.torretix.products.gateway.event;

/**
 * The response to a synchronous event, handed to the client that polls for it.
 */
public class SyncEventResponse {
    private String status;
    private String eventId;
    private String eventName;

    public SyncEventResponse(String status, GatewayEvent event) {
        this.status = status;
        // The event must have an id; getId() must not be null here.
        this.eventId = event.getId().toString();
        this.eventName = event.getName();
    }

    /**
     * @return the response line, e.g. SUCCESS "EventId=..." "EventName=..."
     */
    public String toString() {
        // Example: SUCCESS "EventId=1" "EventName=x". A missing event name prints as null.
        return status + " \"EventId=" + eventId + "\" \"EventName=" + eventName + "\"";
    }
}
