/*
 * End-to-end tests of the event flow between two live gateway sites that SiteRunner starts as
 * separate processes. Each test sends HTTP requests to site A or B, then polls their audit and
 * debug logs and the admin event listing to see the outcome. The sites are started once and shared
 * by all tests, so each test uses its own user name and keeps its events in a separate queue. Site
 * C only records requests, so tests that target C post C's processing-finished answer back to A
 * themselves.
 */
package com.torretix.products.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events between sites A and B (and the listener C), through the webapps as Jetty runs them.
 */
public class EventFlowTest {
    /**
     * Shortcuts to the shared SiteRunner instances, set in startSites before any test runs.
     */
    private static SiteRunner a;
    private static SiteRunner b;

    @BeforeClass
    public static void startSites() throws Exception {
        // Returns at once if the sites are already running, so this class and QueueAdminTest share
        // the same two processes.
        SiteRunner.startSites();
        a = SiteRunner.A;
        b = SiteRunner.B;
    }

    /**
     * Polls site A for the response of a processed synchronous event: the processor audits
     * the event a moment before it stores the response, so a WAIT may still come first.
     */
    private static String pollResponse(String id, String eventName) throws Exception {
        String response = "WAIT";
        // Makes up to 20 requests, the first at once and the rest 100 ms apart, so about 1.9 s in
        // all. It stops at the first answer that does not start with WAIT, and returns the last
        // WAIT if no other answer comes.
        for (int i = 0; i < 20 && response.startsWith("WAIT"); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            // The trim strips the trailing whitespace, so callers can compare the plain answer
            // with assertEquals.
            response = a.get("/LocalEventReceiverServlet?action=getEventResponse&EventId=" + id + "&EventName=" + eventName).trim();
        }
        return response;
    }

    private static String listedEvents(SiteRunner site) throws Exception {
        // The purge page lists the events a site still holds, so tests search it for an id to see
        // whether the event was released.
        return site.get("/AdminServlet?action=purgeEvent&btnGetEvents=1");
    }

    @Test
    public void asyncRemoteEventIsProcessedOnTargetSiteAndAnswered() throws Exception {
        String id = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=remoteUser&TargetSiteIds=B");
        // Waits for the id followed by a space, the form in which sendEvent finds ids at the start
        // of audit lines.
        b.waitForLog("audit", id + " ");
        assertTrue(b.log("audit").indexOf("Remote Event Received: GatewayEvent[EventId=" + id) > -1);
        // A logs this only after B's processing answer has come back.
        a.waitForLog("audit", "Remote processing of event [EventId=" + id + ", EventName=AsyncRemote, EventTriggeredByUser=remoteUser] at site [B] finished successfully.");
        assertTrue(listedEvents(a).indexOf(id) < 0);
        assertTrue(listedEvents(b).indexOf(id) < 0);
    }

    @Test
    public void asyncLocalEventIsProcessedLocally() throws Exception {
        // With no TargetSiteIds, the event is expected to stay on A and never show up in B's audit
        // log.
        String id = a.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=localUser");
        a.waitForLog("audit", "Local processing of event [EventId=" + id);
        assertTrue(listedEvents(a).indexOf(id) < 0);
        assertTrue(b.log("audit").indexOf(id) < 0);
    }

    @Test
    public void eventsOfOneUserAreHandledInOrder() throws Exception {
        // C answers 200, so A's send succeeds and the event then waits for a processing answer
        // that this test supplies.
        SiteRunner.siteCStatus = 200;
        String waiting = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=orderUser&TargetSiteIds=C");
        // Both events share the user orderUser, so the local one is queued behind the remote one.
        String next = a.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=orderUser");
        // A fixed pause rather than a poll: the assertion below checks that something has not
        // happened, so it needs the time to pass.
        Thread.sleep(500);
        assertTrue("second event waits", a.log("audit").indexOf("Local processing of event [EventId=" + next) < 0);
        // Posts, in C's name, the processing-finished answer for the first event, which releases
        // the queue. The event string is URL-encoded because it carries its own & and = pairs.
        a.post("/RemoteEventReceiverServlet", "action=remoteProcessingFinishedResponse&ResponseSenderSiteId=C&eventString=" +
               URLEncoder.encode("EventId=" + waiting + "&EventState=SENDING_REMOTE_PROCESSING_RESPONSE&EventTriggeredByUser=orderUser", "UTF-8"));
        a.waitForLog("audit", "Local processing of event [EventId=" + next);
    }

    @Test
    public void syncLocalEventAnswersWaitThenResponse() throws Exception {
        // A synchronous event is answered at once with a WAIT line that quotes its id and name,
        // not with the result.
        String reply = a.get("/LocalEventReceiverServlet?action=event&EventName=SyncLocal&EventTriggeredByUser=syncUser").trim();
        assertTrue(reply, reply.matches("WAIT \"EventId=[^\"]+\" \"EventName=SyncLocal\""));
        // For WAIT "EventId=ab:1" "EventName=SyncLocal", the first '=' follows EventId and the
        // first quote-and-space closes that field, so the substring is ab:1.
        String id = reply.substring(reply.indexOf('=') + 1, reply.indexOf("\" "));
        a.waitForLog("audit", "Local processing of event [EventId=" + id);
        String response = pollResponse(id, "SyncLocal");
        assertEquals("SUCCESS \"EventId=" + id + "\" \"EventName=SyncLocal\"", response);
    }

    @Test
    public void syncRemoteEventResponseIsFetchedFromTargetSite() throws Exception {
        String reply = a.get("/LocalEventReceiverServlet?action=event&EventName=SyncRemote&EventTriggeredByUser=syncUser&TargetSiteIds=B").trim();
        String id = reply.substring(reply.indexOf('=') + 1, reply.indexOf("\" "));
        b.waitForLog("audit", "Remote processing of event [EventId=" + id);
        // Before polling the remote event's response, a second synchronous event under another
        // user is sent to A and processed there.
        String local = a.get("/LocalEventReceiverServlet?action=event&EventName=SyncLocal&EventTriggeredByUser=syncUser2").trim();
        a.waitForLog("audit", "Local processing of event [EventId=" + local.substring(local.indexOf('=') + 1, local.indexOf("\" ")));
        String response = pollResponse(id, "SyncRemote");
        assertEquals("SUCCESS \"EventId=" + id + "\" \"EventName=SyncRemote\"", response);
    }

    @Test
    public void unreachableTargetSiteIsRetriedThenLocalQueueBlocked() throws Exception {
        // Stopping B makes every send from A to B fail. The finally block restarts B even if an
        // assertion fails, so later tests find it running.
        b.stop();
        try {
            String id = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=retryUser&TargetSiteIds=B");
            // With retryCount=2 from SiteRunner's settings, A retries twice and then blocks the
            // user's local queue.
            a.waitForLog("debug", "failed after 2 retries. Local queue [retryUser] is blocked.");
            String debug = a.log("debug");
            // The 300 ms comes from the retryIntervalMillis value that SiteRunner appends.
            assertTrue(debug.indexOf("EventTriggeredByUser=retryUser] will be sent again in 300 ms, retry 2 of 2.") > -1);
            assertTrue(a.get("/admin/blockedLocalUsers.jsp").indexOf("value=\"retryUser\"") > -1);
            // The blocked event is still held and listed on A.
            assertTrue(listedEvents(a).indexOf(id) > -1);
        }
        finally {
            b.start();
        }
        // With B back up, unblocking with retryFailedEvent resends the event, and it now finishes
        // at B.
        a.get("/AdminServlet?action=unblockLocalqueues&queueName=retryUser&unblockOption=retryFailedEvent");
        a.waitForLog("audit", "EventTriggeredByUser=retryUser] at site [B] finished successfully.");
    }

    @Test
    public void errorResponseFromTargetSiteIsRetried() throws Exception {
        SiteRunner.siteCStatus = 200;
        String id = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=errorUser&TargetSiteIds=C");
        // Waits until A has sent the event, so the error answer below refers to an event that A is
        // waiting on.
        a.waitForLog("audit", "Sending event [EventId=" + id);
        a.post("/RemoteEventReceiverServlet", "action=remoteProcessingFinishedResponse&ResponseSenderSiteId=C&eventString=" +
               URLEncoder.encode("EventId=" + id + "&EventState=SENDING_REMOTE_PROCESSING_ERROR_RESPONSE&EventTriggeredByUser=errorUser" +
                                 "&RemoteProcessingSuccess=false&ErrorCode=7", "UTF-8"));
        // A counts the error answer from C as a failed attempt, so it logs the first of two
        // retries.
        a.waitForLog("debug", "EventTriggeredByUser=errorUser] will be sent again in 300 ms, retry 1 of 2.");
        assertTrue(a.log("audit").indexOf("at site [C] finished with error. ErrorCode <7>") > -1);
    }

    @Test
    public void getEventResponseOfUnknownEventAnswersWaitRemotelyAndErrorLocally() throws Exception {
        // An unknown id gets WAIT from B's remote receiver but a not-found error from A's local
        // receiver.
        assertEquals("WAIT \"EventId=1f:2e:3d\" \"EventName=SyncRemote\"",
                     b.get("/RemoteEventReceiverServlet?action=getEventResponse&EventId=1f:2e:3d&EventName=SyncRemote").trim());
        assertTrue(a.get("/LocalEventReceiverServlet?action=getEventResponse&EventId=1f:2e:3d&EventName=SyncLocal")
                   .indexOf("Local Sync event [EventId=1f:2e:3d] not found") > -1);
    }

    @Test
    public void testRemoteReceiverReturnsOkFromTargetSite() throws Exception {
        // Asks A to contact B's remote receiver and show B's reply.
        String page = a.get("/LocalEventReceiverServlet?action=testRemoteReceiver&targetSiteId=B");
        assertTrue(page.indexOf("Site: B") > -1);
        assertTrue(page.indexOf("Reply: ok") > -1);
    }

    @Test
    public void unconfiguredEventShowsErrorPageAndIsAudited() throws Exception {
        // An event name that is not configured gives an error page, and the audit log records it
        // at ERROR level.
        String page = a.get("/LocalEventReceiverServlet?action=event&EventName=NoSuchEvent&EventTriggeredByUser=u");
        assertTrue(page.indexOf("Unconfigured event received [NoSuchEvent]. Can not be processed.") > -1);
        a.waitForLog("audit", "ERROR [gateway.audit] Unconfigured event received [NoSuchEvent]");
    }
}
