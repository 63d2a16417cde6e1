/*
 * Receives gateway traffic from other sites and dispatches on the "action" request parameter. It
 * handles five cases: a connectivity test and its reply, an incoming remote event that is queued
 * into EventPool, a target site's processing result for an event sent from here, and a poll for a
 * stored synchronous event response. The servlet keeps no per-request state of its own. Everything
 * shared lives in singletons: GatewayConfig, EventPool, QueueManager, SyncEventResponseStorage and
 * EventRetriesManager. The request charset is set from the locale before any parameter is read,
 * and every later step depends on those parameters.
 */
package com.torretix.products.gateway.event.receiver;

import com.torretix.products.gateway.config.CfgEvent;
import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.config.Site;
import com.torretix.products.gateway.config.SiteMapConfig;
import com.torretix.products.gateway.event.EventState;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.IllegalStateTransitionException;
import com.torretix.products.gateway.event.SyncEventResponse;
import com.torretix.products.gateway.event.SyncEventResponseStorage;
import com.torretix.products.gateway.event.queue.EventPool;
import com.torretix.products.gateway.event.queue.EventQueue;
import com.torretix.products.gateway.event.queue.QueueManager;
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.event.retry.EventRetriesManager;
import com.torretix.products.gateway.util.ErrorCodes;
import com.torretix.products.gateway.util.LocaleToCharsetMap;
import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds only static loggers and no instance fields, so concurrent requests interact only through
 * the singletons they call.
 */
public class RemoteEventReceiverServlet extends HttpServlet {

	/**
	 * Debug logger for diagnostics. The audit logger below receives event-keyed records through
	 * LoggerUtil.audit.
	 */
	private static Logger debugLogger = LoggerUtil.getDebugLogger(RemoteEventReceiverServlet.class);
	private static Logger auditLogger = LoggerUtil.getAuditLogger(RemoteEventReceiverServlet.class);

	/**
	 * GET and POST take the same path, so a sendRedirect reply, which arrives as GET, is handled
	 * like a posted event.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		handleRequest(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		handleRequest(request, response);
	}

	private void handleRequest(HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException {

		// The charset is derived from the request locale and must be set before the first
		// getParameter call, because the container ignores setCharacterEncoding once parameters
		// have been parsed.
		Locale locale = request.getLocale();
		LocaleToCharsetMap localeMap = LocaleToCharsetMap.getInstance();
		String charset = localeMap.getCharset(locale);
		request.setCharacterEncoding(charset);
		debugLogger.debug("Request Locale = <" + locale.getDisplayName() + ">");

		String action = request.getParameter("action");
		debugLogger.debug("RemoteEventReceiverServlet: action = <" + action +">");
		// Actions are matched case-insensitively. A missing action is null, matches none of the
		// branches and ends in the error page.
		if("testRemoteReceiver".equalsIgnoreCase(action)) {
			//A test request.
			testRemoteServlet(request, response);
		}
		else if("testRemoteReceiverResponse".equalsIgnoreCase(action)) {
			//Response for the test request.
			handleTestRemoteServletResponse(request, response);
		}
		else if("event".equalsIgnoreCase(action)) {
			//This is actual event.
			String eventString = request.getParameter("eventString");
			// The event is rebuilt entirely from the serialized eventString sent by the
			// originating site.
			GatewayEvent event = new GatewayEvent();
			event.readEventParametersFromString(eventString);
			debugLogger.debug("EventName: " + event.getName());
			// Marks the event as received on the remote side. If the state change is rejected, the
			// exception is only logged and the event still goes on to auditing and queueing.
			try {
				event.setQueueType(QueueType.REMOTE);
				event.setState(EventState.REMOTE_RECEIVED);
			}
			catch (IllegalStateTransitionException ex) {
				//Should not reach here.
				debugLogger.error("This exception is not expected here. Check the state modification " +
				         "in EventDispatcher.", ex);
			}
			//Log the received event.
			debugLogger.debug(event);

			//Audit the received remote event.
			String uuid = String.valueOf(event.getId());
			// The audit record is keyed by the event id rendered as a string, so later audit
			// entries for the same event can be correlated.
			String auditStr = "Remote Event Received: " + event.toString();
			LoggerUtil.audit(auditLogger, uuid, Level.INFO, auditStr);

			// The event action writes nothing to the response body; the sender gets only the
			// container's default empty reply.
			handleEvent(event);
		}
		else if("remoteProcessingFinishedResponse".equalsIgnoreCase(action)) {
			handleRemoteProcessingResponse(request, response);
		}
		else if("getEventResponse".equalsIgnoreCase(action)) {
			handleGetEventResponseAction(request, response);
		}
		else {
			// Any unrecognised action, including null, is forwarded to the error JSP with
			// errorCode and errorMsg set as request attributes for it to render.
			String errorMessage = "Invalid value [" + action + "] for request " +
			                 "parameter action in RemoteEventReceiver";
			//The remote servlet should never get invalid value for gateway action.
			debugLogger.error(errorMessage);
			request.setAttribute("errorCode",
			                     ErrorCodes.INVALID_ACTION_ERROR);
			request.setAttribute("errorMsg",
			                     errorMessage);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/error/error.jsp");
			dispatcher.forward(request, response);
		}
	}

	/**
	 * Looks up the event's configuration by name. Configured events get fresh retry counters and
	 * go to the synchronous or asynchronous remote pool according to isSynchronous. Unconfigured
	 * events are logged and dropped.
	 */
	private void handleEvent(GatewayEvent event) {
		GatewayConfig config = GatewayConfig.getInstance();
		String eventName = event.getName();
		CfgEvent cfgEvent = config.getEventConfig().getEvent(eventName);
		if(cfgEvent != null) {
			// Both retry counters are reset to "0" so that this site's retry counting starts from
			// zero, whatever values arrived in the sender's parameter string.
			event.setParameter("CommuFailureRetryCount", "0");
			event.setParameter("BussFailureRetryCount", "0");
			EventPool eventPool = EventPool.getInstance();

			if(cfgEvent.isSynchronous()) {
				eventPool.addSyncRemoteEvent(event);
			}
			else {
				eventPool.addRemoteEvent(event);
			}
		}
		else {
			debugLogger.error("Unconfigured event received " + event);
		}
	}

	/**
	 * Dispatches test reply request to the sender site.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	private void testRemoteServlet(HttpServletRequest request,
	                               HttpServletResponse response) throws ServletException, IOException {
		debugLogger.info("Testing RemoteEventReceiverServlet Started.");
		// senderSiteId is required to build the reply. If it is missing or not a known site, only
		// an error is logged and no response content is produced.
		String senderSiteId = request.getParameter("senderSiteId");
		if(senderSiteId != null) {
			debugLogger.info("Processing request receieved from site [" + senderSiteId + "] Started.");
			GatewayConfig config = GatewayConfig.getInstance();
			SiteMapConfig siteMapConfig = config.getSiteMapConfig();
			//Check if the site is a known site or not.
			if(siteMapConfig.isKnownSite(senderSiteId)) {
				Site senderSite = siteMapConfig.getSite(senderSiteId);
				Site mySite = siteMapConfig.getSelfSite();
				String mySiteId = mySite.getId();
				StringBuffer remoteUrlBuffer = new StringBuffer();

				// For a configured sender URL U and own site id S2, the reply is
				// U/RemoteEventReceiverServlet?action=testRemoteReceiverResponse&testComponent=RemoteEventReceiverServlet&reply=ok&senderSiteId=S2.
				remoteUrlBuffer.append(senderSite.getUrl() + "/");
				remoteUrlBuffer.append("RemoteEventReceiverServlet?");
				remoteUrlBuffer.append("action=testRemoteReceiverResponse");

				remoteUrlBuffer.append("&testComponent=RemoteEventReceiverServlet");
				remoteUrlBuffer.append("&reply=ok&senderSiteId=" + mySiteId);

				String remoteUrl = remoteUrlBuffer.toString();
				//Send the reply to the sender site.
				response.sendRedirect(remoteUrl);
			}
			else {
				debugLogger.error("Unknown sender siteId[" + senderSiteId + "]. Can not send response.");
			}
		}
		else {
			//We don't have the sender site name, can not process the test request.
			debugLogger.error("Test RemoteEventReceiverServlet: " +
			        "Required parameter [SourceSiteId] not received in the request." +
			        "Can not dispatch response.");
		}
		debugLogger.info("Testing RemoteEventReceiverServlet Finished. Sender site [" + senderSiteId +"]");
	}

	/**
	 * Shows the result to the user.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException ServletException
	 * @throws IOException IOException
	 */
	private void handleTestRemoteServletResponse(HttpServletRequest request,
	                               HttpServletResponse response)  throws ServletException, IOException{
		debugLogger.info("Processing Test RemoteEventReceiverServlet Response Started.");

		// Without senderSiteId the result page is not shown and only an error is logged.
		String senderSiteId = request.getParameter("senderSiteId");
		if(senderSiteId != null) {
			debugLogger.info("Response sender site id [" + senderSiteId + "]");
			//Dispatch the response.
			RequestDispatcher dispatcher = request.getRequestDispatcher("/test/testResult.jsp");
			// The forwarded request still carries reply, testComponent and senderSiteId for
			// testResult.jsp to display.
			dispatcher.forward(request, response);
		}
		else {
			//Unable to show the result, as it is not known to whom this response belongs.
			debugLogger.error("handleTestRemoteServletResponse: Response sender site id not " +
			             "received in the response. Can not determine the response.");
		}
		debugLogger.info("Processing Test RemoteEventReceiverServlet Response Finished." +
		                 " Response sender site id [" + senderSiteId + "]");
	}

	/**
	 * Processes a target site's report for an event this site sent. Note that the sender id
	 * arrives as ResponseSenderSiteId, not senderSiteId. Both that parameter and eventString must
	 * be non-empty, or the report is only logged.
	 */
	private void handleRemoteProcessingResponse(HttpServletRequest request,
	                               HttpServletResponse response) throws ServletException, IOException {
		String eventString = request.getParameter("eventString");
		String senderSiteId = request.getParameter("ResponseSenderSiteId");

		boolean successValidation = false;
		if(eventString != null && eventString.length() > 0) {
			if(senderSiteId != null && senderSiteId.length() > 0) {
				successValidation = true;
			}
		}

		if(successValidation) {
			GatewayEvent remoteEvent = new GatewayEvent();
			// The returned event is audited first, so every well-formed report is recorded even
			// when no matching local event is found.
			remoteEvent.readEventParametersFromString(eventString);
			debugLogger.debug("Remote event received from the site [" + senderSiteId +
			        "] is " + remoteEvent.toDisplayString());
			//Audit the remote processing response.
			logRemoteProcessingResponse(remoteEvent, senderSiteId);

			//Retrieve the event from the local queue.
			String eventTriggeredByUser = remoteEvent.getEventTriggeredByUser();
			// The event being answered is expected at the head of the originating user's LOCAL
			// queue. peek leaves it there while responses from the remaining sites are awaited.
			QueueManager manager = QueueManager.getInstance();
			EventQueue localQueue = manager.getQueue(eventTriggeredByUser, QueueType.LOCAL);
			if(localQueue != null) {
				GatewayEvent localEvent = localQueue.peek();
				// A response is applied only when the queue head equals the returned event. An
				// empty queue or a different head is logged and the response is discarded.
				boolean sameEvent = remoteEvent.equals(localEvent);
				if(localEvent != null) {
					if(sameEvent) {
						//Register the response and check whether all remote responses have been received.
						handleResponseReceivedFromTargetSite(localEvent, remoteEvent, senderSiteId);
					}
					else {
						debugLogger.error("Local event " + localEvent.toDisplayString() + " in the local queue [" +
						                  eventTriggeredByUser + "] is not same as the remote event " +
						                  remoteEvent.toDisplayString() + " sent by siteId [" +
						                  senderSiteId + "]. Unable to process remote event response.");
					}
				}
				else {
					debugLogger.error("Local event " + remoteEvent.toDisplayString() +
					        " not found in the local queue [" + eventTriggeredByUser + "] sent " +
					        "by siteId [" + senderSiteId + "]. Unable to process " +
					        "remote event response.");
				}
			}
			else {
				debugLogger.error("Local queue [" + eventTriggeredByUser +
				        " not found " + "for the event " + remoteEvent.toDisplayString() + " sent by" +
				        " siteId [" + senderSiteId + "]. Unable to process remote response.");
			}
		}
		else {
			debugLogger.error("Invalid parameter values received in remote processing response. " +
			        "Remote Event String[" + eventString +"] Sender SiteId[" + senderSiteId + "]. " +
			        "Unable to process remote event response.");
		}
	}

	/**
	 * Records this site's answer, then acts only once all target sites have answered; until then
	 * nothing else happens and later responses re-enter here. If validateResponse succeeds, the
	 * event is forced to REMOTE_PROCESSING_RESPONSE_RECEIVED and handed back to the pool.
	 * Otherwise it enters LOCAL_TO_REMOTE_COMMUNICATION_ERROR and is passed to the retry manager.
	 */
	private void handleResponseReceivedFromTargetSite(GatewayEvent localEvent,
	                                                  GatewayEvent remoteEvent, String senderSiteId) {
		registerSiteResponse(localEvent, remoteEvent, senderSiteId);
		if(localEvent.isAllRemoteResponsesReceived()) {
			debugLogger.debug("All responses for event " + localEvent.toDisplayString() +
			                  " has received.");

			if(localEvent.validateResponse()) {
				debugLogger.debug("Remote processing of the event " + localEvent.toDisplayString() +
				           " was successful on all target sites. User queue will moved to ready state.");
				// setStateForce bypasses transition checks, so the success state is set whatever
				// state the event was in.
				localEvent.setStateForce(EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED);
				returnLocalEvent(localEvent, false);
			}
			else {
				debugLogger.debug("Remote processing of the event " + localEvent.toDisplayString() +
				        " was not successful on all target sites. User queue will be blocked.");
				try {
					// If the normal transition is refused, the same state is forced, so the retry
					// manager always receives the event in the communication-error state.
					localEvent.setState(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR);
				}
				catch (IllegalStateTransitionException ex) {
					//Should not reach here.
					debugLogger.error("handleResponseReceivedFromTargetSite: " +
					             "IllegalStateTransitionException is not expected here." +
					     " Forcebally setting the event state to REMOTE_TO_LOCAL_COMMUNICATION_ERROR",
					                  ex);
					localEvent.setStateForce(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR);
				}
				//Retry-for-local-to-remote-failure
				EventRetriesManager manager = EventRetriesManager.getInstance();
				manager.retryEventForCommunicationFailure(localEvent);
			}
		}
	}

	/**
	 * Only asynchronous events are returned to the pool here. errorCondition selects
	 * returnBrokenEvent over returnLocalEvent, and the single call in this class passes false.
	 */
	private void returnLocalEvent(GatewayEvent localEvent, boolean errorCondition) {
		EventPool eventPool = EventPool.getInstance();

		// The configuration is looked up again by event name to decide whether the event is
		// synchronous.
		CfgEvent cfgEvent = GatewayConfig.getInstance().getEventConfig().getEvent(localEvent.getName());
		if(!cfgEvent.isSynchronous()) {
			if(errorCondition) {
				eventPool.returnBrokenEvent(localEvent);
			}
			else {
				eventPool.returnLocalEvent(localEvent);
			}
		}
	}

	private void registerSiteResponse(GatewayEvent localEvent, GatewayEvent remoteEvent,
	                                  String senderSiteId) {
		debugLogger.debug("Registering response recieved from site [" + senderSiteId +
		                  "] for event " + localEvent.toDisplayString() + " started.");
		// Maps the sender-side state onto the local record. For example,
		// SENDING_REMOTE_PROCESSING_RESPONSE becomes REMOTE_PROCESSING_RESPONSE_RECEIVED, and the
		// error variant becomes REMOTE_PROCESSING_ERROR_RESPONSE_RECEIVED. Any other state is
		// logged and nothing is registered for that site.
		EventState remoteProcessingState = remoteEvent.getState();
		if(remoteProcessingState == EventState.SENDING_REMOTE_PROCESSING_RESPONSE) {
			localEvent.registerRemoteProcessingResponse(senderSiteId,
			                          EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED);
		}
		else if(remoteProcessingState == EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE) {
			localEvent.registerRemoteProcessingResponse(senderSiteId,
			                                EventState.REMOTE_PROCESSING_ERROR_RESPONSE_RECEIVED);
		}
		else {
			//ERROR. This is not expected. Invalid response has been received.
			debugLogger.error("Invalid event state [" + remoteProcessingState + "] " +
			                  "received in remote processing response.");
		}
		debugLogger.debug("Registering response recieved from site [" + senderSiteId +
		                  "] for event " + localEvent.toDisplayString() + " finished.");
	}

	private void logRemoteProcessingResponse(GatewayEvent remoteEvent, String senderSiteId) {
		StringBuffer logBuffer = new StringBuffer();

		// Only the value "false" (in any case) marks a failure. A missing parameter or any other
		// value is logged as success.
		String remoteProcessingSuccess = remoteEvent.getParameter("RemoteProcessingSuccess");
		if(remoteProcessingSuccess != null &&
		        remoteProcessingSuccess.equalsIgnoreCase("false")) {
			// The failure text includes ErrorCode and ErrorMessage from the returned event, plus
			// any additional response info, and is written at ERROR level to both the debug and
			// audit logs.
			logBuffer.append("Remote processing of event " + remoteEvent.toDisplayString() +
			                  " at site [" + senderSiteId + "]");
			logBuffer.append(" finished with error.");
			logBuffer.append(" ErrorCode <" + remoteEvent.getParameter("ErrorCode"));
			logBuffer.append("> ErroMessage <" + remoteEvent.getParameter("ErrorMessage") +
			                ">");
			String responseInfo = remoteEvent.getAdditionalResponseInfo();
			if(responseInfo != null && responseInfo.length() > 0) {
				logBuffer.append("Additional Response information [" + responseInfo + "]");
			}
			String message = logBuffer.toString();
			debugLogger.error(message);
			//Log error message at audit level.
			String uuid = String.valueOf(remoteEvent.getId());
			LoggerUtil.audit(auditLogger, uuid, Level.ERROR, message);
		}
		else {
			// The success text carries only the optional additional response info and is logged at
			// INFO level.
			logBuffer.append("Remote processing of event " + remoteEvent.toDisplayString() +
			                " at site [" + senderSiteId + "]");
			logBuffer.append(" finished successfully. ");
			String responseInfo = remoteEvent.getAdditionalResponseInfo();
			if(responseInfo != null && responseInfo.length() > 0) {
				logBuffer.append("Additional Response information [" + responseInfo + "]");
			}
			String message = logBuffer.toString();
			debugLogger.info(message);
			//Log infomation message at audit level.
			String uuid = String.valueOf(remoteEvent.getId());
			LoggerUtil.audit(auditLogger, uuid, Level.INFO, message);
		}
	}

	/**
	 * Writes the stored sync event response when it is found,
	 * or a wait notification string when the event has not been completed.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException ServletException
	 * @throws IOException IOException
	 */
	private void handleGetEventResponseAction(HttpServletRequest request,
	                               HttpServletResponse response) throws ServletException, IOException {
		// Both EventId and EventName must be non-empty. Otherwise the method returns without
		// writing anything to the response.
		String eventId = request.getParameter("EventId");
		String eventName = request.getParameter("EventName");

		boolean valid = false;
		if(eventId != null && eventId.length() > 0) {
			if(eventName != null && eventName.length() > 0) {
				valid = true;
			}
		}

		if(valid) {
			// EventId must be in the textual form Uuid.fromString accepts, because it is the key
			// for the stored response.
			Uuid uuid = Uuid.fromString(eventId);
			SyncEventResponseStorage responseStorage = SyncEventResponseStorage.getInstance();
			// A null result is treated as the event not having finished yet.
			SyncEventResponse syncEventResponse = responseStorage.removeResponse(uuid);
			PrintWriter pw = response.getWriter();
			if(syncEventResponse != null) {
				pw.println(syncEventResponse.toString());
			}
			else {
				// The wait string is built from the parsed id and the event name, telling the
				// caller to poll again later.
				String notifyString = EventTransferProtocol.getWaitResponseString(uuid.toString(), eventName);
				//Event has not yet completed, just notify the user accordingly.
				pw.println(notifyString);
			}
			// Flushing and closing the writer commits whichever line was written as the complete
			// response body.
			pw.flush();
			pw.close();
		}
	}
}
