/*
 * These tests drive per-user local queues through the EventPool and QueueManager singletons,
 * checking what each queue gives or refuses after events are added, taken, returned broken,
 * unblocked or removed. Both singletons keep their state between tests, so each test files its
 * events under its own user name and reads results back through getQueue(user, QueueType.LOCAL).
 */
package com.torretix.products.gateway.event.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torretix.products.gateway.event.GatewayEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The queue rules the admin pages and processors rest on. Every test leaves its queues empty.
 */
public class QueueManagerTest {
    private QueueManager queueManager = QueueManager.getInstance();
    private EventPool pool = EventPool.getInstance();

    /**
     * The user goes into the "EventTriggeredByUser" parameter, and the tests later find that
     * user's queue by the same name.
     */
    private static GatewayEvent localEvent(String user) {
        Map parameters = new HashMap();
        parameters.put("EventTriggeredByUser", user);
        GatewayEvent event = new GatewayEvent(parameters);
        event.setQueueType(QueueType.LOCAL);
        return event;
    }

    @Test
    public void unblockRetryKeepsFailedEventAndRemoveDropsIt() throws Exception {
        GatewayEvent failed = localEvent("unblockUser");
        GatewayEvent next = localEvent("unblockUser");
        pool.addLocalEvent(failed);
        pool.addLocalEvent(next);
        assertSame(failed, pool.takeEvent(false, 100));
        // A nonzero count is set here so the retry unblock below can be seen resetting it to "0".
        failed.setParameter("CommuFailureRetryCount", "2");
        pool.returnBrokenEvent(failed);
        // Returning the taken head as broken blocks its queue, so even the waiting event is held
        // back.
        assertNull("a blocked queue gives no event", pool.takeEvent(false, 10));

        // The retry option keeps the failed event at the head with a fresh count, so the next take
        // gets it again.
        queueManager.returnBlockedLocalQueue("unblockUser", UnblockOption.RETRY_FAILED_EVENT);
        assertEquals("0", failed.getParameter("CommuFailureRetryCount"));
        assertSame(failed, pool.takeEvent(false, 100));
        // This blocks the queue a second time so the removal option can be tested on the same
        // event.
        pool.returnBrokenEvent(failed);

        // The removal option drops the failed event, so the waiting event becomes the head.
        queueManager.returnBlockedLocalQueue("unblockUser", UnblockOption.REMOVE_FAILED_EVENT);
        assertSame(next, pool.takeEvent(false, 100));
        pool.returnLocalEvent(next);
        assertNull(queueManager.getQueue("unblockUser", QueueType.LOCAL).peek());
    }

    @Test(expected = NoSuchQueueException.class)
    public void unblockingQueueThatIsNotBlockedFails() throws Exception {
        GatewayEvent event = localEvent("readyUser");
        pool.addLocalEvent(event);
        // The event is only waiting and its queue was never blocked, so unblocking throws; the
        // finally block still removes the event.
        try {
            queueManager.returnBlockedLocalQueue("readyUser", UnblockOption.REMOVE_FAILED_EVENT);
        }
        finally {
            assertTrue(queueManager.removeEventFromQueue(event));
        }
    }

    @Test
    public void removalByStateTakesWaitingEventsOrTheBusyHead() throws Exception {
        GatewayEvent head = localEvent("removeUser");
        GatewayEvent waiting = localEvent("removeUser");
        pool.addLocalEvent(head);
        pool.addLocalEvent(waiting);
        assertSame(head, pool.takeEvent(false, 100));

        // A taken head counts as busy, so plain removal refuses it while a waiting event can be
        // removed.
        assertFalse("the head is being handled", queueManager.removeEventFromQueue(head));
        assertTrue(queueManager.removeEventFromQueue(waiting));
        // Only the local busy variant removes the taken head, and only once; afterwards the queue
        // is READY again.
        assertFalse(queueManager.removeEventFromBusyRemoteQueue(head));
        assertTrue(queueManager.removeEventFromBusyLocalQueue(head));
        assertFalse(queueManager.removeEventFromBusyLocalQueue(head));
        assertEquals(QueueState.READY, queueManager.getQueue("removeUser", QueueType.LOCAL).getState());
        pool.returnLocalEvent(head);
        assertNull(queueManager.getQueue("removeUser", QueueType.LOCAL).peek());
    }

    @Test
    public void syncLocalEventIsStillFoundAfterItWasTaken() throws Exception {
        GatewayEvent event = localEvent("syncUser");
        pool.addSyncLocalEvent(event);
        assertSame(event, pool.peekSyncLocalEvent(event.getId()));
        // A take with true reads the sync side, and the event can still be looked up by id
        // afterwards.
        assertSame(event, pool.takeEvent(true, 100));
        assertSame(event, pool.peekSyncLocalEvent(event.getId()));
    }
}
