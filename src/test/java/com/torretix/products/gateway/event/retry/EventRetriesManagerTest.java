/*
 * The test writes a gateway.properties with retryCount=2 under target/retry-home, points
 * gateway.home at that folder and reloads the config. It then takes a local event as a processor
 * would and reports communication failures for it. Two failures leave the queue unblocked with a
 * count of "2", and the third blocks the user's local queue. Cleanup unblocks the queue and closes
 * the manager.
 */
package com.torretix.products.gateway.event.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.queue.EventPool;
import com.torretix.products.gateway.event.queue.NoSuchQueueException;
import com.torretix.products.gateway.event.queue.QueueManager;
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.event.queue.UnblockOption;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EventRetriesManagerTest {

    @Test
    public void retriesUpToConfiguredCountThenBlocksLocalQueue() throws Exception {
        File home = new File("target/retry-home").getAbsoluteFile();
        new File(home, "config").mkdirs();
        FileWriter writer = new FileWriter(new File(home, "config/gateway.properties"));
        // 600000 ms is ten minutes, far longer than the test runs.
        writer.write("retryCount=2\nretryIntervalMillis=600000\n");
        writer.close();
        // The property has to be set before reload so the config reads this file.
        System.setProperty("gateway.home", home.getPath());
        GatewayConfig.getInstance().reload();

        Map parameters = new HashMap();
        parameters.put("EventTriggeredByUser", "retryRuleUser");
        GatewayEvent event = new GatewayEvent(parameters);
        event.setQueueType(QueueType.LOCAL);
        EventPool.getInstance().addLocalEvent(event);
        // The event is taken first, so the failures are reported for an event that is in progress.
        EventPool.getInstance().takeEvent(false, 100);

        EventRetriesManager manager = EventRetriesManager.getInstance();
        manager.retryEventForCommunicationFailure(event);
        manager.retryEventForCommunicationFailure(event);
        assertEquals("2", event.getParameter("CommuFailureRetryCount"));
        // A lookup by the "BLOCKED" state gives null until the queue is blocked.
        assertNull(QueueManager.getInstance().getQueue("retryRuleUser", "LOCAL", "BLOCKED"));
        // This third failure goes past retryCount=2 and blocks the queue.
        manager.retryEventForCommunicationFailure(event);
        assertNotNull(QueueManager.getInstance().getQueue("retryRuleUser", "LOCAL", "BLOCKED"));
        // Removing the failed event unblocks the queue and leaves it free for later tests.
        QueueManager.getInstance().returnBlockedLocalQueue("retryRuleUser", UnblockOption.REMOVE_FAILED_EVENT);
        EventRetriesManager.close();
    }
}
