package com.torretix.products.gateway.event.queue;

import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.util.uuid.Uuid;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Where received events wait for the processor pools: asynchronous events in the users'
 * queues of the QueueManager, synchronous events in two lists of their own.
 */
public class EventPool {
    /**
     * This is created lazily under the class lock, like the QueueManager it uses.
     */
    private static EventPool instance = null;

    private QueueManager queueManager = QueueManager.getInstance();
    private LinkedList syncLocalEvents = new LinkedList();
    private LinkedList syncRemoteEvents = new LinkedList();
    /** the synchronous local events taken last, newest first, for clients that poll after their processing */
    private LinkedList takenSyncLocalEvents = new LinkedList();
    /**
     * When the 1001st event is taken, the oldest kept one is dropped.
     */
    private static final int TAKEN_SYNC_LOCAL_EVENTS_KEPT = 1000;

    private EventPool() {
    }

    public static synchronized EventPool getInstance() {
        if (instance == null) {
            instance = new EventPool();
        }
        return instance;
    }

    public void addLocalEvent(GatewayEvent event) {
        queueManager.addEvent(event);
    }

    public void addRemoteEvent(GatewayEvent event) {
        queueManager.addEvent(event);
    }

    public void addSyncLocalEvent(GatewayEvent event) {
        addSyncEvent(syncLocalEvents, event);
    }

    public void addSyncRemoteEvent(GatewayEvent event) {
        addSyncEvent(syncRemoteEvents, event);
    }

    private void addSyncEvent(LinkedList events, GatewayEvent event) {
        // The synchronous lists are guarded by the QueueManager's monitor. It is the same monitor
        // that takeEvent waits on, so notifyAll wakes the waiting processors.
        synchronized (queueManager) {
            events.add(event);
            queueManager.notifyAll();
        }
    }

    /**
     * @return the synchronous local event of that id, waiting or among the ones taken last (null when none)
     */
    public GatewayEvent peekSyncLocalEvent(Uuid eventId) {
        synchronized (queueManager) {
            GatewayEvent event = findEvent(syncLocalEvents, eventId);
            // A taken event stays findable here until 1000 newer synchronous local events have
            // been taken.
            return event != null ? event : findEvent(takenSyncLocalEvents, eventId);
        }
    }

    private GatewayEvent findEvent(LinkedList events, Uuid eventId) {
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            GatewayEvent event = (GatewayEvent)iterator.next();
            if (event.getId().equals(eventId)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Takes the next event to process, waiting at most timeout ms for one.
     * @param sync true for synchronous events, false for the heads of the users' queues
     * @return the event, null when none came
     */
    public GatewayEvent takeEvent(boolean sync, long timeout) throws InterruptedException {
        synchronized (queueManager) {
            GatewayEvent event = sync ? takeSyncEvent() : queueManager.takeReadyEvent();
            if (event == null) {
                // The wait happens only once. On a timeout, or when another processor took the
                // event first, this returns null and the processor's loop calls again.
                queueManager.wait(timeout);
                event = sync ? takeSyncEvent() : queueManager.takeReadyEvent();
            }
            return event;
        }
    }

    private GatewayEvent takeSyncEvent() {
        // Synchronous local events always go before the remote ones, so remote ones wait while
        // local ones keep arriving.
        if (!syncLocalEvents.isEmpty()) {
            takenSyncLocalEvents.addFirst(syncLocalEvents.removeFirst());
            if (takenSyncLocalEvents.size() > TAKEN_SYNC_LOCAL_EVENTS_KEPT) {
                takenSyncLocalEvents.removeLast();
            }
            return (GatewayEvent)takenSyncLocalEvents.getFirst();
        }
        // Remote synchronous events are not kept once taken, so peekSyncLocalEvent cannot find
        // them.
        return syncRemoteEvents.isEmpty() ? null : (GatewayEvent)syncRemoteEvents.removeFirst();
    }

    /**
     * The local event was handled: it leaves its queue, which is made ready.
     */
    public void returnLocalEvent(GatewayEvent event) {
        queueManager.returnEvent(event, false);
    }

    public void returnRemoteEvent(GatewayEvent event) {
        queueManager.returnEvent(event, false);
    }

    /**
     * The event failed: it stays at the head of its queue, which is blocked.
     */
    public void returnBrokenEvent(GatewayEvent event) {
        queueManager.returnEvent(event, true);
    }
}
