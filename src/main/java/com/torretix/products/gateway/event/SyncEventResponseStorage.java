package com.torretix.products.gateway.event;

import com.torretix.products.util.uuid.Uuid;

import java.util.HashMap;

/**
 * Holds the responses of processed synchronous events until their client fetches them.
 */
public class SyncEventResponseStorage {
    private static SyncEventResponseStorage instance = null;
    private HashMap responses = new HashMap();

    private SyncEventResponseStorage() {
    }

    public static synchronized SyncEventResponseStorage getInstance() {
        if (instance == null) {
            instance = new SyncEventResponseStorage();
        }
        return instance;
    }

    public synchronized void putResponse(Uuid eventId, SyncEventResponse response) {
        // A second response for the same id replaces the first.
        responses.put(eventId, response);
    }

    /**
     * @return the response of the event, taken out of the storage; null when there is none yet
     */
    public synchronized SyncEventResponse removeResponse(Uuid eventId) {
        // Each response can be fetched once. A second call returns null, as does a poll before the
        // response is put.
        return (SyncEventResponse)responses.remove(eventId);
    }
}
