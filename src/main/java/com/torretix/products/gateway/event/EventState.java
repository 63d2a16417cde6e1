package com.torretix.products.gateway.event;

import com.torretix.products.gateway.event.queue.QueueType;

/**
 * The states of an event. Each state belongs to the local side (the site that received the
 * event from its client) or the remote side (a site that processes it for another site);
 * CREATED belongs to neither.
 */
public enum EventState {
    /**
     * The constant name is what gets saved and parsed back by valueOf, so renaming a constant
     * makes saved events unreadable. getInt values leave gaps at 10 and 18 to 20.
     */
    CREATED(0, null),
    LOCAL_RECEIVED(1, QueueType.LOCAL),
    LOCAL_PRE_PROCESSING(2, QueueType.LOCAL),
    LOCAL_PRE_PROCESSING_ERROR(3, QueueType.LOCAL),
    LOCAL_PROCESSING(4, QueueType.LOCAL),
    LOCAL_PROCESSING_ERROR(5, QueueType.LOCAL),
    LOCAL_POST_PROCESSING(6, QueueType.LOCAL),
    LOCAL_POST_PROCESSING_ERROR(7, QueueType.LOCAL),
    SENDING_TO_REMOTE(8, QueueType.LOCAL),
    LOCAL_TO_REMOTE_COMMUNICATION_ERROR(9, QueueType.LOCAL),
    REMOTE_RECEIVED(11, QueueType.REMOTE),
    REMOTE_PRE_PROCESSING(12, QueueType.REMOTE),
    REMOTE_PRE_PROCESSING_ERROR(13, QueueType.REMOTE),
    REMOTE_PROCESSING(14, QueueType.REMOTE),
    REMOTE_PROCESSING_ERROR(15, QueueType.REMOTE),
    REMOTE_POST_PROCESSING(16, QueueType.REMOTE),
    REMOTE_POST_PROCESSING_ERROR(17, QueueType.REMOTE),
    /**
     * The response states are on the remote side, so setState refuses them for an event of the
     * local queue type. setStateForce does not check.
     */
    REMOTE_PROCESSING_RESPONSE_RECEIVED(21, QueueType.REMOTE),
    REMOTE_PROCESSING_ERROR_RESPONSE_RECEIVED(22, QueueType.REMOTE),
    SENDING_REMOTE_PROCESSING_RESPONSE(23, QueueType.REMOTE),
    SENDING_REMOTE_PROCESSING_ERROR_RESPONSE(24, QueueType.REMOTE),
    REMOTE_TO_LOCAL_COMMUNICATION_ERROR(25, QueueType.REMOTE);

    private int value;
    private QueueType side;

    private EventState(int value, QueueType side) {
        this.value = value;
        this.side = side;
    }

    public String getName() {
        return name();
    }

    public int getInt() {
        return value;
    }

    /**
     * @return the queue type of the side this state belongs to, null for neither
     */
    public QueueType getSide() {
        return side;
    }
}
