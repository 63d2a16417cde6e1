/*
 * Integration tests against site A, with sites A and B both started by SiteRunner before any test,
 * using HTTP requests and the site's log files. They cover the startup and shutdown log lines of a
 * restart, the admin login and the links on its main page, and reloading the configuration and the
 * audit log. They also check the audit log viewer's sorting and views, the copy of the audit log,
 * and how the two receiver servlets answer a test and an unknown action.
 */
package com.torretix.products.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start and stop, the admin pages, the audit log and the connection tests of one site,
 * through the webapp as Jetty runs it.
 */
public class AdminPagesTest {
    private static SiteRunner site;

    @BeforeClass
    public static void startSites() throws Exception {
        SiteRunner.startSites();
        site = SiteRunner.A;
    }

    @Test
    public void startWritesBannerAndStopWritesClosing() throws Exception {
        SiteRunner b = SiteRunner.B;
        // The lengths are taken before the restart so the checks look only at text written after
        // it.
        int shutdownLength = b.log("shutdown").length();
        int startupLength = b.log("startup").length();
        b.stop();
        assertTrue(b.log("shutdown").indexOf("Gateway Application Closed.", shutdownLength) > -1);
        b.start();
        String startup = b.log("startup").substring(startupLength);
        assertTrue(startup.indexOf("Starting Gateway Application") > -1);
        // The last started line comes after the last starting line, so the start ran to its end.
        assertTrue(startup.lastIndexOf("Gateway Application Started.") > startup.lastIndexOf("Starting Gateway Application"));
    }

    @Test
    public void loginShowsMainPageOnlyForAdmin() throws Exception {
        assertTrue(site.get("/AdminServlet").indexOf("name=\"txtUserName\"") > -1);
        String main = site.post("/AdminServlet", "action=login&txtUserName=admin&txtPassword=admin");
        // Every admin function the main page must link to; the link is the message of a failing
        // check.
        String[] links = {"action=reloadConfiguration", "action=reloadAuditLog", "action=getAuditLog", "blockedLocalUsers.jsp",
                          "blockedRemoteUsers.jsp", "poolStatus.jsp", "action=purgeEvent", "action=testLocalReceiver", "testRemoteReceiver"};
        for (int i = 0; i < links.length; i++) {
            assertTrue(links[i], main.indexOf(links[i]) > -1);
        }
        // A login by GET as guest, with no password, must be refused and show the login form
        // again.
        String refused = site.get("/AdminServlet?action=login&txtUserName=guest");
        assertTrue(refused.indexOf("Invalid UserName") > -1);
        assertTrue(refused.indexOf("name=\"txtUserName\"") > -1);
        assertTrue("wrong password", site.post("/AdminServlet", "action=login&txtUserName=admin&txtPassword=x").indexOf("Invalid UserName") > -1);
    }

    @Test
    public void reloadConfigurationListsEditedEvents() throws Exception {
        // Adds AddedEvent to the event list with its own settings; the reload page must show it
        // next to an unchanged event.
        site.appendSettings("events=AsyncLocal,SyncLocal,AsyncRemote,SyncRemote,AddedEvent\n" +
                            "event.AddedEvent.synchronous=true\nevent.AddedEvent.processingLocations=RemoteOnly\n");
        String page = site.get("/AdminServlet?action=reloadConfiguration");
        assertTrue(page, page.indexOf("<td>AddedEvent</td><td>true</td><td>RemoteOnly</td>") > -1);
        assertTrue(page.indexOf("<td>AsyncLocal</td><td>false</td><td>LocalOnly</td>") > -1);
    }

    @Test
    public void auditLogViewerShowsEventsSortedAndExpanded() throws Exception {
        // %0A puts a newline in the Note parameter, giving an audit message that spans two lines.
        String first = site.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=viewer&Note=line1%0Aline2");
        String second = site.sendEvent("EventName=AsyncLocal&EventTriggeredByUser=viewer");
        // Waits until the second event is processed, so both events have their audit lines before
        // the file is read.
        site.waitForLog("audit", "Local processing of event [EventId=" + second);
        FileWriter audit = new FileWriter(new File(site.home, "logs/audit.log"), true);
        // A hand-written line in the EVENTID TIMESTAMP LEVEL [LOGGER] DETAILS form, to check that
        // an id of this form starts a new message.
        audit.write("b9a7d888:101111e8bce:-74bd 2026-01-01 00:00:00,000 INFO [gateway.audit] Written by hand\n");
        audit.close();

        String page = site.get("/AdminServlet?action=reloadAuditLog");
        assertTrue(page.indexOf("<th>EVENTID</th>") > -1);
        // The viewer joins the continuation line to DETAILS with a space.
        assertTrue("continuation line kept in DETAILS", page.indexOf("Note=line1 line2") > -1);
        assertTrue(page.indexOf(first) < page.indexOf(second));
        assertTrue("documented id form starts a message", page.indexOf("<td>b9a7d888:101111e8bce:-74bd</td>") > -1);
        // The collapsed view shows only the first message of each event, so the second event's
        // processing line is hidden.
        assertTrue("collapsed view shows first messages only", page.indexOf("Local processing of event [EventId=" + second) < 0);

        String descending = site.get("/admin/auditLogViewer.jsp?sort=desc");
        assertTrue(descending.indexOf("<td>" + second) < descending.indexOf("<td>" + first));
        site.get("/AdminServlet?action=reloadAuditLog");
        descending = site.get("/admin/auditLogViewer.jsp?sort=desc");
        assertTrue("sorted again after a reload", descending.indexOf("<td>" + second) < descending.indexOf("<td>" + first));
        String expanded = site.get("/admin/auditLogViewer.jsp?view=expanded");
        assertTrue(expanded.indexOf("Local processing of event [EventId=" + second) > -1);
        // Sets the viewer back to the collapsed view in ascending order.
        site.get("/admin/auditLogViewer.jsp?view=collapsed&sort=asc");
    }

    @Test
    public void getAuditLogCopiesLocalAuditLogIntoShadowDir() throws Exception {
        site.sendEvent("EventName=Unconfigured&EventTriggeredByUser=copier");
        String path = site.get("/AdminServlet?action=getAuditLog").trim();
        // The action answers with the path of the copy in the site's shadow directory, and the
        // copy must equal the site's audit log.
        assertEquals(new File(site.home, "shadow/remote-audit.log").getPath(), path);
        assertEquals(site.log("audit"), new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void testLocalReceiverAnswersOk() throws Exception {
        String page = site.get("/LocalEventReceiverServlet?action=testLocalReceiver");
        assertTrue(page.indexOf("Component: LocalEventReceiverServlet") > -1);
        assertTrue(page.indexOf("Reply: ok") > -1);
    }

    @Test
    public void invalidActionShowsErrorPageOnBothReceivers() throws Exception {
        String local = site.get("/LocalEventReceiverServlet?action=nothing");
        // 1001 is ErrorCodes.INVALID_ACTION_ERROR.
        assertTrue(local.indexOf("Error code: 1001") > -1);
        assertTrue(local.indexOf("Invalid value [nothing] for request parameter action in LocalEventReceiver") > -1);
        String remote = site.get("/RemoteEventReceiverServlet?action=nothing");
        assertTrue(remote.indexOf("Invalid value [nothing] for request parameter action in RemoteEventReceiver") > -1);
    }
}
