/*
 * Runs one worker thread of a processor pool. The worker takes events from the EventPool: the
 * synchronous lists or the ready heads of the user queues, depending on its flag. Events from a
 * remote queue run the three remote states and, when asynchronous, get a response sent back to
 * their source site. Local events are either passed to the EventDispatcher (RemoteOnly) or run the
 * three local states. A synchronous result goes to the SyncEventResponseStorage; an asynchronous
 * event goes back to its queue as done or broken, so that queue can move on or block.
 */
package com.torretix.products.gateway.event.process;

import com.torretix.products.gateway.config.CfgEvent;
import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.EventState;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.IllegalStateTransitionException;
import com.torretix.products.gateway.event.SyncEventResponse;
import com.torretix.products.gateway.event.SyncEventResponseStorage;
import com.torretix.products.gateway.event.queue.EventPool;
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.util.GatewayException;
import com.torretix.products.gateway.util.LoggerUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A processor thread of an EventProcessorPool. Local events are processed here (LocalOnly)
 * or sent to their target sites (RemoteOnly); remote events are processed here and, when
 * asynchronous, answered to their source site.
 */
public class EventProcessor extends Thread {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(EventProcessor.class);
    private static Logger auditLogger = LoggerUtil.getAuditLogger(EventProcessor.class);

    /**
     * Owning pool: its running flag ends the loop, and it is told when this thread ends so it can
     * start a replacement.
     */
    private EventProcessorPool pool;
    /**
     * Chooses which events takeEvent hands out, and whether results go to the response storage or
     * back to a queue.
     */
    private boolean synchronous;

    EventProcessor(EventProcessorPool pool, String name, boolean synchronous) {
        super(name);
        this.pool = pool;
        this.synchronous = synchronous;
        // A daemon thread does not keep the JVM alive on its own.
        setDaemon(true);
    }

    public void run() {
        EventPool eventPool = EventPool.getInstance();
        try {
            while (pool.isRunning()) {
                // Waits at most 1000 ms, so the loop checks pool.isRunning() again about once a
                // second even with no events; null means the wait ended with nothing to take.
                GatewayEvent event = eventPool.takeEvent(synchronous, 1000);
                if (event != null) {
                    process(event);
                }
            }
        }
        catch (InterruptedException e) {
            // close() on the pool interrupts processors blocked in the wait, which ends the loop
            // here.
            debugLogger.info("Processor " + getName() + " interrupted.");
        }
        finally {
            // Runs however the loop ends, including an Error out of process; the pool drops this
            // thread and starts a new one while it is still running.
            pool.processorFinished(this);
        }
    }

    private void process(GatewayEvent event) {
        debugLogger.debug("Processing event " + event.toDisplayString() + " started.");
        // Chosen before the try so the catch knows which error state fits; a REMOTE event, for
        // example, ends in REMOTE_PROCESSING_ERROR.
        EventState errorState = event.getQueueType() == QueueType.LOCAL ? EventState.LOCAL_PROCESSING_ERROR : EventState.REMOTE_PROCESSING_ERROR;
        try {
            // An event name with no configuration fails at once and takes the error path.
            CfgEvent cfgEvent = GatewayConfig.getInstance().getEventConfig().getEvent(event.getName());
            if (cfgEvent == null) {
                throw new GatewayException("Event " + event.getName() + " is not configured.");
            }
            // The queue type decides first: remote events are processed here whatever their
            // processingLocations say.
            if (event.getQueueType() == QueueType.REMOTE) {
                processRemoteEvent(event);
            }
            else if ("RemoteOnly".equalsIgnoreCase(cfgEvent.getProcessingLocations())) {
                // Local events set to RemoteOnly, in any letter case, are only dispatched; nothing
                // in this branch returns them to their queue.
                EventDispatcher.getInstance().dispatchToRemoteSites(event);
            }
            else {
                runProcessingStates(event, EventState.LOCAL_PRE_PROCESSING, EventState.LOCAL_PROCESSING, EventState.LOCAL_POST_PROCESSING);
                LoggerUtil.audit(auditLogger, String.valueOf(event.getId()), Level.INFO,
                                 "Local processing of event " + event.toDisplayString() + " finished successfully.");
                // Synchronous events never sit in a user queue of the QueueManager, so only
                // asynchronous ones are returned, which takes them off the head and makes the
                // queue READY.
                if (!finishSynchronousEvent(event)) {
                    EventPool.getInstance().returnLocalEvent(event);
                }
            }
        }
        catch (Exception e) {
            debugLogger.error("Processing of event " + event.toDisplayString() + " failed.", e);
            LoggerUtil.audit(auditLogger, String.valueOf(event.getId()), Level.ERROR,
                             "Processing of event " + event.toDisplayString() + " failed: " + e.getMessage());
            event.setStateForce(errorState);
            // An asynchronous failure leaves the event at the head of its queue and blocks that
            // queue; a synchronous one is only marked with the error state.
            if (!synchronous) {
                EventPool.getInstance().returnBrokenEvent(event);
            }
        }
        debugLogger.debug("Processing event " + event.toDisplayString() + " finished.");
    }

    private void processRemoteEvent(GatewayEvent event) throws IllegalStateTransitionException {
        runProcessingStates(event, EventState.REMOTE_PRE_PROCESSING, EventState.REMOTE_PROCESSING, EventState.REMOTE_POST_PROCESSING);
        LoggerUtil.audit(auditLogger, String.valueOf(event.getId()), Level.INFO,
                         "Remote processing of event " + event.toDisplayString() + " finished successfully.");
        if (finishSynchronousEvent(event)) {
            return;
        }
        // Set before sending: on failure the event moves to the communication error and blocks its
        // queue, on success it leaves its queue.
        event.setState(EventState.SENDING_REMOTE_PROCESSING_RESPONSE);
        if (EventDispatcher.getInstance().sendRemoteProcessingResponse(event)) {
            EventPool.getInstance().returnRemoteEvent(event);
        }
        else {
            event.setState(EventState.REMOTE_TO_LOCAL_COMMUNICATION_ERROR);
            EventPool.getInstance().returnBrokenEvent(event);
        }
    }

    private void runProcessingStates(GatewayEvent event, EventState pre, EventState processing, EventState post)
            throws IllegalStateTransitionException {
        // The states go in this fixed order; any refused step throws
        // IllegalStateTransitionException, which process turns into the error state.
        event.setState(pre);
        event.setState(processing);
        event.setState(post);
    }

    /**
     * Stores the response of a synchronous event for its polling client.
     * @return whether the event is synchronous
     */
    private boolean finishSynchronousEvent(GatewayEvent event) {
        // The status is SUCCESS because this is called only after all processing states went
        // through.
        if (synchronous) {
            SyncEventResponseStorage.getInstance().putResponse(event.getId(), new SyncEventResponse("SUCCESS", event));
        }
        return synchronous;
    }
}
