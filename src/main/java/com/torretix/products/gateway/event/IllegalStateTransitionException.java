package com.torretix.products.gateway.event;

/**
 * Thrown when an event is given a state of the other side than its queue type.
 */
public class IllegalStateTransitionException extends Exception {
    /**
     * This exception is checked, so callers of setState must handle it. setStateForce never throws
     * it.
     */
    public IllegalStateTransitionException(String message) {
        super(message);
    }
}
