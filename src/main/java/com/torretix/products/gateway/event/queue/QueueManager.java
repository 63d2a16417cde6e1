package com.torretix.products.gateway.event.queue;

import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.util.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the event queues, one per user and queue type. A queue's head is the event being
 * handled while the queue is BUSY, and the failed event while it is BLOCKED. The manager is
 * also the lock and the monitor of all queues and of the EventPool.
 */
public class QueueManager {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(QueueManager.class);

    private static QueueManager instance = null;
    /**
     * The maps are keyed by EventTriggeredByUser. A queue is created by its first event and is not
     * removed here, even when it is empty.
     */
    private HashMap localQueues = new HashMap();
    private HashMap remoteQueues = new HashMap();

    private QueueManager() {
    }

    public static synchronized QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }
        return instance;
    }

    private HashMap getQueues(QueueType type) {
        return type == QueueType.LOCAL ? localQueues : remoteQueues;
    }

    /**
     * @return the queue of that user and type, null when there is none
     */
    public synchronized EventQueue getQueue(String name, QueueType type) {
        return (EventQueue)getQueues(type).get(name);
    }

    /**
     * @return the queue of that user and type when it is in that state, else null
     */
    public synchronized EventQueue getQueue(String name, String typeName, String stateName) {
        // An unknown type name makes valueOf throw IllegalArgumentException. The state is compared
        // by name.
        EventQueue queue = getQueue(name, QueueType.valueOf(typeName));
        if (queue != null && queue.getState().getName().equals(stateName)) {
            return queue;
        }
        return null;
    }

    /**
     * @return the queues of that type in that state, in any state for null
     */
    public synchronized List getQueues(QueueType type, QueueState state) {
        // This returns a new list that the caller may change. takeReadyEvent appends to it.
        List queues = new ArrayList();
        Iterator it = getQueues(type).values().iterator();
        while (it.hasNext()) {
            EventQueue queue = (EventQueue)it.next();
            if (state == null || queue.getState() == state) {
                queues.add(queue);
            }
        }
        return queues;
    }

    synchronized void addEvent(GatewayEvent event) {
        String name = event.getEventTriggeredByUser();
        EventQueue queue = getQueue(name, event.getQueueType());
        if (queue == null) {
            queue = new EventQueue(name);
            getQueues(event.getQueueType()).put(name, queue);
        }
        queue.add(event);
        // This wakes the processors waiting in EventPool.takeEvent.
        notifyAll();
    }

    /**
     * Marks the first READY queue with an event BUSY and returns its head; null when there is none.
     */
    synchronized GatewayEvent takeReadyEvent() {
        // Local queues are scanned before remote ones. BUSY and BLOCKED queues are skipped, so
        // each user has at most one event in work per type.
        List queues = getQueues(QueueType.LOCAL, QueueState.READY);
        queues.addAll(getQueues(QueueType.REMOTE, QueueState.READY));
        for (int i = 0; i < queues.size(); i++) {
            EventQueue queue = (EventQueue)queues.get(i);
            if (!queue.isEmpty()) {
                queue.setState(QueueState.BUSY);
                // The head stays in the queue while it is handled and is taken off only by
                // returnEvent.
                return queue.peek();
            }
        }
        return null;
    }

    /**
     * Ends the handling of the event at the head of its queue: a broken event blocks the
     * queue, any other is taken off and the queue made ready.
     */
    synchronized void returnEvent(GatewayEvent event, boolean broken) {
        EventQueue queue = getQueue(event.getEventTriggeredByUser(), event.getQueueType());
        // Nothing changes when the event was already removed, for instance by
        // removeEventFromBusyQueue or by an unblock.
        if (queue == null || !event.equals(queue.peek())) {
            debugLogger.warn("Event " + event.toDisplayString() + " is no longer at the head of its queue.");
            return;
        }
        if (broken) {
            // The event stays at the head, and takeReadyEvent skips the queue until an
            // administrator unblocks it.
            queue.setState(QueueState.BLOCKED);
            debugLogger.error(event.getQueueType().getName() + " queue [" + queue.getName() + "] blocked by event " + event.toDisplayString());
        }
        else {
            queue.poll();
            queue.setState(QueueState.READY);
            notifyAll();
        }
    }

    public synchronized void returnBlockedLocalQueue(String name, UnblockOption option) throws NoSuchQueueException {
        returnBlockedQueue(name, QueueType.LOCAL, option);
    }

    public synchronized void returnBlockedRemoteQueue(String name, UnblockOption option) throws NoSuchQueueException {
        returnBlockedQueue(name, QueueType.REMOTE, option);
    }

    /**
     * Makes a blocked queue ready again: its failed head event is taken again from the start
     * of its retries, or removed.
     */
    private void returnBlockedQueue(String name, QueueType type, UnblockOption option) throws NoSuchQueueException {
        // READY and BUSY queues also throw here, not only missing ones.
        EventQueue queue = getQueue(name, type.getName(), QueueState.BLOCKED.getName());
        if (queue == null) {
            throw new NoSuchQueueException("No blocked " + type.getName() + " queue [" + name + "]");
        }
        if (option == UnblockOption.REMOVE_FAILED_EVENT) {
            GatewayEvent event = queue.poll();
            debugLogger.info("Failed event " + event.toDisplayString() + " removed from queue [" + name + "]");
        }
        else {
            // Resetting the counter that EventRetriesManager reads gives the event its full number
            // of retries again.
            queue.peek().setParameter("CommuFailureRetryCount", "0");
        }
        queue.setState(QueueState.READY);
        notifyAll();
    }

    /**
     * Removes an event that waits in its queue, not one being handled.
     */
    public synchronized boolean removeEventFromQueue(GatewayEvent event) {
        EventQueue queue = getQueue(event.getEventTriggeredByUser(), event.getQueueType());
        // The head of a BUSY or BLOCKED queue is refused. Events behind it can be removed in any
        // state.
        if (queue == null || (queue.getState() != QueueState.READY && event.equals(queue.peek()))) {
            return false;
        }
        return queue.remove(event);
    }

    public synchronized boolean removeEventFromBusyLocalQueue(GatewayEvent event) {
        return removeEventFromBusyQueue(event, QueueType.LOCAL);
    }

    public synchronized boolean removeEventFromBusyRemoteQueue(GatewayEvent event) {
        return removeEventFromBusyQueue(event, QueueType.REMOTE);
    }

    private boolean removeEventFromBusyQueue(GatewayEvent event, QueueType type) {
        EventQueue queue = getQueue(event.getEventTriggeredByUser(), type);
        // Only the head of a BUSY queue qualifies. A later returnEvent for this event then just
        // logs a warning.
        if (queue == null || queue.getState() != QueueState.BUSY || !event.equals(queue.peek())) {
            return false;
        }
        queue.poll();
        queue.setState(QueueState.READY);
        notifyAll();
        return true;
    }
}
