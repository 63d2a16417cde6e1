/*
 * Delivers events between sites by HTTP POST to each site's RemoteEventReceiverServlet.
 * dispatchToRemoteSites sends a local event to its targets after filling TargetSiteIds with every
 * other site when none are set, dropping earlier responses and moving the event to
 * SENDING_TO_REMOTE. sendRemoteProcessingResponse sends a remote event's result back to the site
 * named in SourceSiteId. Site addresses come from the current site map, and both sends go through
 * post, which treats an unknown site as an I/O failure.
 */
package com.torretix.products.gateway.event.process;

import com.torretix.products.gateway.config.CfgEvent;
import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.config.Site;
import com.torretix.products.gateway.config.SiteMapConfig;
import com.torretix.products.gateway.event.EventState;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.IllegalStateTransitionException;
import com.torretix.products.gateway.event.retry.EventRetriesManager;
import com.torretix.products.gateway.util.HttpRequester;
import com.torretix.products.gateway.util.LoggerUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends events to the RemoteEventReceiverServlet of other sites: local events to their target
 * sites, and the remote processing responses back to the source site.
 */
public class EventDispatcher {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(EventDispatcher.class);
    private static Logger auditLogger = LoggerUtil.getAuditLogger(EventDispatcher.class);

    private static EventDispatcher instance = null;

    private EventDispatcher() {
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * Sends the local event to its target sites (TargetSiteIds, else every remote site), where it
     * waits at the head of its queue for their answers. When a site can not be reached, an
     * asynchronous event is handed to the EventRetriesManager.
     */
    public void dispatchToRemoteSites(GatewayEvent event) {
        SiteMapConfig siteMapConfig = GatewayConfig.getInstance().getSiteMapConfig();
        List targetSites = event.getTargetSiteIds();
        // Writing the chosen sites back into TargetSiteIds makes them travel in the event string
        // and tells isAllRemoteResponsesReceived whom to wait for. For example, sites A,B,C with
        // self A gives "B,C". With a single-site map the list stays empty, nothing is sent, and
        // the send counts as successful.
        if (targetSites.isEmpty()) {
            targetSites = siteMapConfig.getAllRemoteSites();
            StringBuffer ids = new StringBuffer();
            for (int i = 0; i < targetSites.size(); i++) {
                ids.append(i > 0 ? "," : "").append(targetSites.get(i));
            }
            event.setParameter("TargetSiteIds", ids.toString());
        }
        // Responses from an earlier attempt are dropped so that a resend waits for fresh answers
        // from every target.
        event.clearRemoteProcessingResponses();
        try {
            event.setState(EventState.SENDING_TO_REMOTE);
        }
        catch (IllegalStateTransitionException e) {
            // setState refuses SENDING_TO_REMOTE only for an event whose queue type is REMOTE. The
            // refusal is logged, and sending continues with the old state.
            debugLogger.error("IllegalStateTransitionException is not expected here", e);
        }
        String eventId = String.valueOf(event.getId());
        LoggerUtil.audit(auditLogger, eventId, Level.INFO, "Sending event " + event.toDisplayString() + " to sites " + targetSites);

        Properties data = new Properties();
        data.setProperty("action", "event");
        // The event string is built once, after the state change, so every site receives the same
        // text with state SENDING_TO_REMOTE.
        data.setProperty("eventString", event.writeEventParametersToString());
        boolean sent = true;
        // A failure at one site does not stop the loop, so some sites may receive the event even
        // though the event is then marked as failed.
        for (int i = 0; i < targetSites.size(); i++) {
            String siteId = (String)targetSites.get(i);
            try {
                post(siteMapConfig.getSite(siteId), siteId, data);
            }
            catch (IOException e) {
                debugLogger.error("Event " + event.toDisplayString() + " could not be sent to site [" + siteId + "]", e);
                sent = false;
            }
        }
        if (!sent) {
            // setStateForce sets the error state without the side check.
            event.setStateForce(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR);
            LoggerUtil.audit(auditLogger, eventId, Level.ERROR, "Event " + event.toDisplayString() + " could not be sent to every site of " + targetSites);
            CfgEvent cfgEvent = GatewayConfig.getInstance().getEventConfig().getEvent(event.getName());
            // Only events configured as asynchronous are retried. A synchronous event, or one
            // whose name has no configuration, stays in the error state.
            if (cfgEvent != null && !cfgEvent.isSynchronous()) {
                EventRetriesManager.getInstance().retryEventForCommunicationFailure(event);
            }
        }
    }

    /**
     * Answers a processed remote event to its source site.
     * @return whether the source site received the answer
     */
    public boolean sendRemoteProcessingResponse(GatewayEvent event) {
        SiteMapConfig siteMapConfig = GatewayConfig.getInstance().getSiteMapConfig();
        String sourceSiteId = event.getParameter("SourceSiteId");
        Properties data = new Properties();
        data.setProperty("action", "remoteProcessingFinishedResponse");
        data.setProperty("eventString", event.writeEventParametersToString());
        // selfSiteId must name a site of the map, since its id tells the source which target
        // answered.
        data.setProperty("ResponseSenderSiteId", siteMapConfig.getSelfSite().getId());
        try {
            post(siteMapConfig.getSite(sourceSiteId), sourceSiteId, data);
            LoggerUtil.audit(auditLogger, String.valueOf(event.getId()), Level.INFO,
                             "Remote processing response for event " + event.toDisplayString() + " sent to site [" + sourceSiteId + "]");
            // true only means the POST completed. A missing or unknown SourceSiteId ends in the
            // catch, which returns false.
            return true;
        }
        catch (IOException e) {
            debugLogger.error("Remote processing response for event " + event.toDisplayString() +
                              " could not be sent to site [" + sourceSiteId + "]", e);
            return false;
        }
    }

    private void post(Site site, String siteId, Properties data) throws IOException {
        if (site == null) {
            throw new IOException("Site [" + siteId + "] is unknown.");
        }
        // The servlet path is appended to the site URL as it stands, so a URL ending in / gives a
        // double slash. A malformed URL throws MalformedURLException, which is an IOException, so
        // callers treat it as a failed send.
        new HttpRequester(new URL(site.getUrl() + "/RemoteEventReceiverServlet")).sendPostMessage(data);
    }
}
