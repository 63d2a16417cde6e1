/*
 * Tests of the admin servlet and pages on the running sites: unblocking local and remote queues by
 * retrying or removing the failed event, pool status and unlocking, and purging events with their
 * shadow and fileserver directories. Like EventFlowTest, it uses SiteRunner's shared processes and
 * gives each test its own user name. Local queues are blocked by targeting site Z, which is not in
 * the sites=A,B,C setting that SiteRunner appends. Remote queues on B are blocked by posting an
 * event that claims to come from C while C answers 503. What C was sent is checked with
 * siteCReceived.
 */
package com.torretix.products.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin pages for blocked queues, processor pools and purging events, through the
 * webapps as Jetty runs them.
 */
public class QueueAdminTest {
    private static SiteRunner a;
    private static SiteRunner b;

    @BeforeClass
    public static void startSites() throws Exception {
        SiteRunner.startSites();
        a = SiteRunner.A;
        b = SiteRunner.B;
    }

    /**
     * Posts a remote event from source site C to B while C refuses answers, so that B's remote
     * queue of the user is blocked.
     * @return the event's id
     */
    private static String blockRemoteQueueOnB(String user) throws Exception {
        // The id is built from System.nanoTime in hex, so each call gets an id not used before.
        String id = "7f:" + Long.toString(System.nanoTime(), 16) + ":1";
        // With C answering 503, B cannot deliver its answer and blocks the user's remote queue.
        // The status is set back to 200 afterwards because other tests rely on C accepting.
        SiteRunner.siteCStatus = 503;
        // The event looks as if C forwarded it in the SENDING_TO_REMOTE state. It is URL-encoded
        // because it carries its own & and = pairs.
        b.post("/RemoteEventReceiverServlet", "action=event&eventString=" + URLEncoder.encode("EventId=" + id +
               "&EventState=SENDING_TO_REMOTE&QueueType=LOCAL&EventName=AsyncRemote&EventTriggeredByUser=" + user + "&SourceSiteId=C", "UTF-8"));
        b.waitForLog("debug", "REMOTE queue [" + user + "] blocked");
        SiteRunner.siteCStatus = 200;
        return id;
    }

    private static boolean siteCReceived(String text) {
        // Locks the list because C's handler thread adds to it while tests read it. Each stored
        // body is already fully decoded, so a plain substring search works.
        synchronized (SiteRunner.siteCRequests) {
            for (int i = 0; i < SiteRunner.siteCRequests.size(); i++) {
                if (((String)SiteRunner.siteCRequests.get(i)).indexOf(text) > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void blockedLocalQueueIsUnblockedByRemovingFailedEvent() throws Exception {
        // Target Z makes this event fail and block the removeUser local queue, and the next event
        // for the same user is held behind it.
        a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=removeUser&TargetSiteIds=Z");
        String next = a.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=removeUser");
        a.waitForLog("debug", "LOCAL queue [removeUser] blocked");
        assertTrue(a.get("/admin/blockedLocalUsers.jsp").indexOf("value=\"removeUser\"") > -1);
        // removeFailedEvent drops the failed event, so the held event then runs.
        a.get("/AdminServlet?action=unblockLocalqueues&queueName=removeUser&unblockOption=removeFailedEvent");
        a.waitForLog("audit", "Local processing of event [EventId=" + next);

        // The queue is no longer blocked, so a second unblock reports an error.
        String error = a.get("/AdminServlet?action=unblockLocalqueues&queueName=removeUser&unblockOption=retryFailedEvent");
        assertTrue(error.indexOf("No blocked LOCAL queue [removeUser]") > -1);
    }

    @Test
    public void blockedRemoteQueueRetryDeliversAnswerAndRemoveSendsFailure() throws Exception {
        String retried = blockRemoteQueueOnB("remoteRetryUser");
        assertTrue(b.get("/admin/blockedRemoteUsers.jsp").indexOf("value=\"remoteRetryUser\"") > -1);
        // Retrying resends B's answer, which C now accepts with 200, so C records the success
        // state.
        b.get("/AdminServlet?action=unblockRemotequeues&queueName=remoteRetryUser&unblockOption=retryFailedEvent");
        b.waitForLog("audit", "Remote processing response for event [EventId=" + retried);
        assertTrue(siteCReceived("EventId=" + retried + "&EventState=SENDING_REMOTE_PROCESSING_RESPONSE"));

        String removed = blockRemoteQueueOnB("remoteRemoveUser");
        // Removing the failed event makes B send C an error answer instead, and the user leaves
        // the blocked list.
        b.get("/AdminServlet?action=unblockRemotequeues&queueName=remoteRemoveUser&unblockOption=removeFailedEvent");
        assertTrue(siteCReceived("EventId=" + removed + "&EventState=SENDING_REMOTE_PROCESSING_ERROR_RESPONSE"));
        assertTrue(b.get("/admin/blockedRemoteUsers.jsp").indexOf("remoteRemoveUser") < 0);
    }

    @Test
    public void poolStatusShowsPoolsAndUnlockKeepsThem() throws Exception {
        String page = a.get("/admin/poolStatus.jsp");
        // Both pools are expected with 2 in the column after their name.
        assertTrue(page.indexOf("<td>asyncProcessorPool</td><td>2</td>") > -1);
        assertTrue(page.indexOf("<td>syncProcessorPool</td><td>2</td>") > -1);
        // Unlocks one known and one unknown pool. The known pool still shows 2, now followed by
        // false, and the unknown name is logged to debug.
        page = a.get("/AdminServlet?action=unlockPools&poolName=asyncProcessorPool&poolName=noSuchPool");
        assertTrue(page.indexOf("<td>2</td><td>false</td>") > -1);
        a.waitForLog("debug", "Invalid name of pool noSuchPool received for unlocking.");
    }

    @Test
    public void purgeRemovesQueuedBusyAndBlockedEventsWithTheirShadows() throws Exception {
        SiteRunner.siteCStatus = 200;
        // busy goes to C and waits for C's answer in SENDING_TO_REMOTE; queued has the same user,
        // so it waits behind busy; blocked targets Z and blocks the purgeBlocked queue.
        String busy = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=purgeUser&TargetSiteIds=C&ShadowDir=busyDir");
        String queued = a.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=purgeUser&ShadowDir=queuedDir");
        String blocked = a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=purgeBlocked&TargetSiteIds=Z&ShadowDir=blockedDir");
        a.waitForLog("debug", "LOCAL queue [purgeBlocked] blocked");
        a.waitForLog("audit", "Sending event [EventId=" + busy);
        // Creates each event's ShadowDir under shadow and fileserver, so that the purge's
        // deletions can be seen.
        String[] dirs = {"busyDir", "queuedDir", "blockedDir"};
        for (int i = 0; i < dirs.length; i++) {
            new File(a.home, "shadow/" + dirs[i]).mkdirs();
            new File(a.home, "fileserver/" + dirs[i]).mkdirs();
        }
        String listing = a.get("/AdminServlet?action=purgeEvent&btnGetEvents=1");
        assertTrue(listing.indexOf("name=\"eventID\" value=\"" + queued + "\"") > -1);
        assertTrue(listing.indexOf("<td>SENDING_TO_REMOTE</td>") > -1);

        // Purges all three events and names only the blocked one in deleteshadow.
        String page = a.post("/AdminServlet", "action=purgeEvent&btnPurgeEvents=Purge&eventID=" + queued + "&eventID=" + busy +
                             "&eventID=" + blocked + "&deleteshadow=" + blocked);
        assertTrue(page.indexOf(queued) < 0 && page.indexOf(busy) < 0 && page.indexOf(blocked) < 0);
        // Expected: queued loses both directories, busy only its shadow directory, and blocked
        // keeps both.
        assertEquals(false, new File(a.home, "shadow/queuedDir").exists());
        assertEquals(false, new File(a.home, "fileserver/queuedDir").exists());
        assertEquals(false, new File(a.home, "shadow/busyDir").exists());
        assertEquals("kept while SENDING_TO_REMOTE", true, new File(a.home, "fileserver/busyDir").exists());
        assertEquals(true, new File(a.home, "shadow/blockedDir").exists());
        assertEquals(true, new File(a.home, "fileserver/blockedDir").exists());
    }

    @Test
    public void purgeWithoutFileServerConfigDeletesLocalShadowOnly() throws Exception {
        // This event waits on C and keeps the noFsUser queue busy, so the next event stays queued.
        a.sendEvent("EventName=AsyncRemote&EventTriggeredByUser=noFsUser&TargetSiteIds=C");
        String queued = a.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=noFsUser&ShadowDir=noFsDir");
        new File(a.home, "shadow/noFsDir").mkdirs();
        File config = new File(a.home, "config/fsclient-config.properties");
        File moved = new File(a.home, "config/moved.properties");
        // The fileserver client config is moved away for the purge and restored in finally, so
        // later tests have it again.
        assertTrue(config.renameTo(moved));
        try {
            String page = a.post("/AdminServlet", "action=purgeEvent&btnPurgeEvents=Purge&eventID=" + queued);
            assertTrue(page, page.indexOf("<h1>Purge Events</h1>") > -1);
        }
        finally {
            moved.renameTo(config);
        }
        // The local shadow directory is deleted even without the fileserver config.
        assertEquals(false, new File(a.home, "shadow/noFsDir").exists());
    }

    @Test
    public void purgeOfRemoteEventSendsFailureResponse() throws Exception {
        String id = blockRemoteQueueOnB("remotePurgeUser");
        // Purging B's blocked remote event sends C an error answer and takes the user off the
        // blocked list.
        b.post("/AdminServlet", "action=purgeEvent&btnPurgeEvents=Purge&eventID=" + id + "&deleteshadow=" + id);
        assertTrue(siteCReceived("EventId=" + id + "&EventState=SENDING_REMOTE_PROCESSING_ERROR_RESPONSE"));
        assertTrue(b.get("/admin/blockedRemoteUsers.jsp").indexOf("remotePurgeUser") < 0);
    }
}
