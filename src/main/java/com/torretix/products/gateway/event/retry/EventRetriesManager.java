/*
 * Schedules resends of a failed local event on one shared daemon timer, counting attempts in the
 * event parameter CommuFailureRetryCount. Each call either raises the count and queues a dispatch
 * after the interval, or, once the count reaches the limit, returns the event as broken so its
 * local queue blocks. QueueManager resets the count to 0 when an administrator retries a blocked
 * queue.
 */
package com.torretix.products.gateway.event.retry;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.process.EventDispatcher;
import com.torretix.products.gateway.event.queue.EventPool;
import com.torretix.products.gateway.util.LoggerUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Sends again the local events that did not reach, or failed on, their target sites: after
 * the interval of setting retryIntervalMillis, up to retryCount times; then the user's local
 * queue is blocked.
 */
public class EventRetriesManager {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(EventRetriesManager.class);

    private static EventRetriesManager instance = null;
    /**
     * A single daemon thread runs all retries one after another.
     */
    private Timer timer = new Timer("EventRetriesManager", true);

    private EventRetriesManager() {
    }

    public static synchronized EventRetriesManager getInstance() {
        if (instance == null) {
            instance = new EventRetriesManager();
        }
        return instance;
    }

    public void retryEventForCommunicationFailure(final GatewayEvent event) {
        GatewayConfig config = GatewayConfig.getInstance();
        int retryCount = config.getIntSetting("retryCount", 3);
        long interval = config.getIntSetting("retryIntervalMillis", 60000);
        String count = event.getParameter("CommuFailureRetryCount");
        // A missing or empty count means no retry yet; with retryCount 3, counts 0, 1 and 2
        // schedule retries 1 to 3, and count 3 blocks the queue.
        int retries = (count == null || count.length() == 0) ? 0 : Integer.parseInt(count);
        if (retries < retryCount) {
            event.setParameter("CommuFailureRetryCount", String.valueOf(retries + 1));
            debugLogger.info("Event " + event.toDisplayString() + " will be sent again in " + interval +
                             " ms, retry " + (retries + 1) + " of " + retryCount + ".");
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        debugLogger.info("Sending event " + event.toDisplayString() + " again.");
                        EventDispatcher.getInstance().dispatchToRemoteSites(event);
                    }
                    catch (RuntimeException e) {
                        debugLogger.error("Retry of event " + event.toDisplayString() + " failed.", e);
                    }
                }
            }, interval);
        }
        else {
            debugLogger.error("Event " + event.toDisplayString() + " failed after " + retries +
                              " retries. Local queue [" + event.getEventTriggeredByUser() + "] is blocked.");
            EventPool.getInstance().returnBrokenEvent(event);
        }
    }

    public static synchronized void close() {
        if (instance != null) {
            // A cancelled Timer takes no new tasks, so the instance is dropped and the next
            // getInstance builds a new one.
            instance.timer.cancel();
            instance = null;
        }
    }
}
