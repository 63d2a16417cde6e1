package com.torretix.products.gateway.event.queue;

import com.torretix.products.gateway.event.GatewayEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The events of one user on one side, handled one at a time in the order received. The
 * QueueManager guards every queue with its own lock.
 */
public class EventQueue {
    private String name;
    private QueueState state = QueueState.READY;
    private LinkedList events = new LinkedList();

    EventQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public QueueState getState() {
        return state;
    }

    void setState(QueueState state) {
        this.state = state;
    }

    /**
     * @return the head event, null when the queue is empty
     */
    public GatewayEvent peek() {
        // peek locks by itself so that admin pages can call it from outside the manager.
        synchronized (QueueManager.getInstance()) {
            return events.isEmpty() ? null : (GatewayEvent)events.getFirst();
        }
    }

    /**
     * @return a copy of the events, head first
     */
    public List getEvents() {
        synchronized (QueueManager.getInstance()) {
            // The copy lets callers iterate over it without holding the lock.
            return new ArrayList(events);
        }
    }

    void add(GatewayEvent event) {
        events.add(event);
    }

    GatewayEvent poll() {
        // This throws NoSuchElementException on an empty queue.
        return (GatewayEvent)events.removeFirst();
    }

    boolean remove(GatewayEvent event) {
        // This removes the first event equal to the given one. It returns false when there is
        // none.
        return events.remove(event);
    }

    boolean isEmpty() {
        return events.isEmpty();
    }
}
