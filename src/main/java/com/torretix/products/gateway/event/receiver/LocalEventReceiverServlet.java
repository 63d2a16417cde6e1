/*
 * Receives events over HTTP and routes each request by its action parameter to one of two test
 * actions, event submission, or polling for a synchronous event's result. A submitted event is
 * built from a copy of the request parameters, gets AdditionalArguments unpacked into extra
 * parameters, is marked as a LOCAL queue event in the LOCAL_RECEIVED state, and is put in the
 * shared EventPool. A synchronous event is answered at once with a WAIT line carrying its id. The
 * caller then repeats with action getEventResponse and that EventId until a stored response is
 * returned, or is redirected to a remote site when the event is processed remotely only. Unknown
 * actions, unconfigured events and events missing from the pool are forwarded to the error page.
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
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.util.ErrorCodes;
import com.torretix.products.gateway.util.LocaleToCharsetMap;
import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LocalEventReceiverServlet extends HttpServlet {

	/**
	 * The audit logger records each received event and each configuration error, keyed by the
	 * event id.
	 */
	private static Logger startupLogger = LoggerUtil.getStartupLogger(class$(
			"com.torretix.products.gateway.event.receiver.LocalEventReceiverServlet"));

	private static Logger debugLogger = LoggerUtil.getDebugLogger(class$(
			"com.torretix.products.gateway.event.receiver.LocalEventReceiverServlet"));

	private static Logger auditLogger = LoggerUtil.getAuditLogger(class$(
			"com.torretix.products.gateway.event.receiver.LocalEventReceiverServlet"));

	public void init(ServletConfig config)
			throws ServletException {

	}

	/**
	 * GET and POST take the same path, so an event can be submitted or polled either way.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Process the HTTP Get request
		handleRequest(request, response);

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Process the HTTP Post request
		handleRequest(request, response);
	}

	/**
	 * Process the HTTP Get and Post requests according to the action parameter.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The charset is chosen from the client's locale and must be set before the first
		// getParameter call, because the servlet API decodes parameters with the encoding in
		// effect when they are first read.
		Locale locale = request.getLocale();
		String charset = LocaleToCharsetMap.getInstance().getCharset(locale);
		request.setCharacterEncoding(charset);

		debugLogger.debug("Request Locale = <" + locale.toString() + ">");

		String action = request.getParameter("action");
		debugLogger.debug("LocalEventReceiverServlet: action = <" + action + ">");

		// Actions are compared ignoring case, so event and EVENT both submit an event.
		if ("testLocalReceiver".equalsIgnoreCase(action)) {
			//test local servlet
			testLocalServlet(request, response);
		} else if ("testRemoteReceiver".equalsIgnoreCase(action)) {
			//test remote servlet
			testRemoteServlet(request, response);
		} else if ("event".equalsIgnoreCase(action)) {
			//Found valid value for action parameter.
			//Process according to action.
			String eventName = request.getParameter("EventName");
			debugLogger.debug("EventName: " + eventName);
			Map parameterMap = request.getParameterMap();
			//add parameters to event
			Map eventParameters = new HashMap(parameterMap);

			// AdditionalArguments is taken out before the event is built, so the packed string is
			// not kept as one parameter; its pieces are added afterwards as separate parameters.
			Object additionalArguments = eventParameters.remove("AdditionalArguments");
			GatewayEvent event = new GatewayEvent(eventParameters);

			if (additionalArguments != null) {
				addAdditonalArguments(event, additionalArguments);
			}

			// The queue type is set before the state; the checked exception from the transition to
			// LOCAL_RECEIVED is only logged, and the event is still handled.
			try {
				event.setQueueType(QueueType.LOCAL);
				event.setState(EventState.LOCAL_RECEIVED);
			} catch (IllegalStateTransitionException ex) {
				debugLogger.error("IllegalStateTransitionException is not expected here", ex);
			}
			debugLogger.debug(event);
			String eventId = String.valueOf(event.getId());
			LoggerUtil.audit(auditLogger,
					eventId, Level.INFO, "Local Event Received: " + event.toString());
			handleEvent(event, request, response);
		} else if ("getEventResponse".equalsIgnoreCase(action)) {
			handleGetEventResponseAction(request, response);
		} else {
			String errorMsg = "Invalid value [" + action + "] for request " +
					"parameter action in LocalEventReceiver";
			debugLogger.error(errorMsg);
			//send error page
			request.setAttribute("errorCode", ErrorCodes.INVALID_ACTION_ERROR);
			request.setAttribute("errorMsg", errorMsg);
			RequestDispatcher requestDispatcher = request.getRequestDispatcher("/error/error.jsp");
			requestDispatcher.forward(request, response);
		}
	}

	private void handleEvent(GatewayEvent event, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String sourceSiteId = event.getParameter("SourceSiteId");
		// A missing or empty SourceSiteId is replaced with this site's own id.
		if (sourceSiteId == null || sourceSiteId.length() < 1) {
			String selfSiteId = GatewayConfig.getInstance().getSiteMapConfig().getSelfSite().getId();
			debugLogger.warn("Source siteId is not specified for the event " + event.toDisplayString() + " Setting self siteId [" + selfSiteId + "] in the event parameters as source siteId.");
			event.setParameter("SourceSiteId", selfSiteId);
		}
		String eventName = event.getName();
		// Only events named in the event configuration are queued; the config entry chooses
		// between the synchronous and asynchronous path.
		CfgEvent cfgEvent = GatewayConfig.getInstance().getEventConfig().getEvent(eventName);
		if (cfgEvent != null) {
			EventPool eventPool = EventPool.getInstance();
			if (cfgEvent.isSynchronous()) {
				// A synchronous event goes to the pool's sync area, and the caller gets a line
				// such as WAIT "EventId=<id>" "EventName=<name>", which it echoes back with action
				// getEventResponse to poll.
				eventPool.addSyncLocalEvent(event);
				response.setContentType("text/plain");
				// nosniff tells browsers to keep the reply as plain text instead of guessing
				// another content type.
				response.setHeader("X-Content-Type-Options", "nosniff");
				PrintWriter out = response.getWriter();
				out.println(EventTransferProtocol.getWaitResponseString(event.getId().toString(), eventName));
				out.flush();
				out.close();
			} else {
				// An asynchronous event is queued and the caller is forwarded to the test result
				// page without waiting for processing.
				eventPool.addLocalEvent(event);
				RequestDispatcher requestDispatcher = request.getRequestDispatcher("/test/testResult.jsp");
				requestDispatcher.forward(request, response);
			}
		} else {
			// An unconfigured event is never added to the pool; the error is written to both the
			// debug and the audit log.
			String errorMsg = "Unconfigured event received [" + event.getName() + "]. Can not be processed.";
			debugLogger.error(errorMsg + "\nEvent Details: " + event);
			String eventId = String.valueOf(event.getId());
			LoggerUtil.audit(auditLogger,
					eventId, Level.ERROR, errorMsg);
			//send error page
			request.setAttribute("errorCode", ErrorCodes.INVALID_ACTION_ERROR);
			request.setAttribute("errorMsg", errorMsg);
			RequestDispatcher requestDispatcher = request.getRequestDispatcher("/error/error.jsp");
			requestDispatcher.forward(request, response);
		}

	}

	/**
	 * Checks that this servlet is reachable by forwarding a reply of ok to the test result page.
	 */
	private void testLocalServlet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		debugLogger.info("Testing LocalEventReceiverServlet started.");
		request.setAttribute("testComponent", "LocalEventReceiverServlet");
		request.setAttribute("reply", "ok");
		RequestDispatcher requestDispatcher = request.getRequestDispatcher("/test/testResult.jsp");
		requestDispatcher.forward(request, response);
		debugLogger.info("Testing LocalEventReceiverServlet finished.");
	}

	/**
	 * Checks a remote site's receiver by sending the client there; an unknown targetSiteId goes to
	 * the error page instead.
	 */
	private void testRemoteServlet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		debugLogger.info("Testing RemoteEventReceiverServlet started.");
		String targetSiteId = request.getParameter("targetSiteId");
		debugLogger.info("Target site [" + targetSiteId + "]");

		SiteMapConfig siteMapConfig = GatewayConfig.getInstance().getSiteMapConfig();
		Site targetSite = siteMapConfig.getSite(targetSiteId);
		String selfSiteId = siteMapConfig.getSelfSite().getId();
		if (targetSite == null) {
			request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
			request.setAttribute("errorMsg", "Target site [" + targetSiteId + "] is unknown.");
			request.getRequestDispatcher("/error/error.jsp").forward(request, response);
			return;
		}

		// Yields <target site
		// url>/RemoteEventReceiverServlet?action=testRemoteReceiver&senderSiteId=<this site's id>.
		StringBuffer redirect = new StringBuffer();
		redirect.append(targetSite.getUrl() + "/")
				.append("RemoteEventReceiverServlet?action=testRemoteReceiver")
				.append("&senderSiteId=" + selfSiteId);

		response.sendRedirect(redirect.toString());
		debugLogger.info("Testing RemoteEventReceiverServlet of the site [" + targetSiteId + "] finished.");
	}

	private void handleGetEventResponseAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String eventId = request.getParameter("EventId");
		String eventName = request.getParameter("EventName");

		EventPool eventPool = EventPool.getInstance();
		// The EventId is the one the caller echoed from its WAIT line; an id with no sync event in
		// the pool ends on the error page.
		GatewayEvent event = eventPool.peekSyncLocalEvent(Uuid.fromString(eventId));

		if (event != null) {
			CfgEvent cfgEvent = GatewayConfig.getInstance().getEventConfig().getEvent(event.getName());
			// With RemoteOnly processing locations the poll is handed to a remote site; any other
			// value takes the result from local response storage.
			if (cfgEvent != null) {
				//check whether the event processingLocations is RemoteOnly.
				if (cfgEvent.getProcessingLocations().equalsIgnoreCase("RemoteOnly")) {
					// get response from the remote site.
					getSyncEventRemoteResponse(event, request.getQueryString(), response);
				} else {
					// get response from the sync response storage.
					Uuid id = event.getId();
					SyncEventResponseStorage syncEventResponseStorage = SyncEventResponseStorage.getInstance();
					// The response is removed from storage by event id; while it is null the
					// caller gets another WAIT line and must poll again.
					SyncEventResponse eventResponse = syncEventResponseStorage.removeResponse(id);


					response.setContentType("text/plain");
					response.setHeader("X-Content-Type-Options", "nosniff");
					PrintWriter out = response.getWriter();
					// The WAIT line repeats the EventName sent in this request, not the name
					// stored in the event.
					if (eventResponse == null) {
						debugLogger.debug("Response for sync event " + id + " not yet received. Sending WAIT response.");
						//sync response is not yet received.
						out.println(EventTransferProtocol.getWaitResponseString(id.toString(), eventName));
					} else {
						debugLogger.debug("Sending response [" + eventResponse.toString() + "] for sync event " + id);
						// print, not println, so the stored response text is sent as it is with no
						// added line end.
						out.print(eventResponse.toString());
					}

					out.flush();
					out.close();
				}
			} else {
				// The event is in the pool, but its name has no entry in the event configuration.
				String errorMsg = "Local Sync event " + event.toDisplayString() + " is not configured.";
				debugLogger.error(errorMsg);
				request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
				request.setAttribute("errorMsg", errorMsg);
				request.getRequestDispatcher("/error/error.jsp").forward(request, response);
			}
		} else {
			String errorMsg = "Local Sync event [EventId=" + eventId + "] not found in the EventPool. Unable to complete handleGetEventResponseAction request.";
			debugLogger.error(errorMsg);
			request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
			request.setAttribute("errorMsg", errorMsg);
			request.getRequestDispatcher("/error/error.jsp").forward(request, response);
		}
	}

	/**
	 * Redirects the response request to the first known target site.
	 */
	private void getSyncEventRemoteResponse(GatewayEvent event, String queryString, HttpServletResponse response) {
		SiteMapConfig siteMapConfig = GatewayConfig.getInstance().getSiteMapConfig();
		// The sites named in the event are tried first; if it names none, every remote site in the
		// site map is tried in list order.
		List targetSites = event.getTargetSiteIds();
		if (targetSites == null || targetSites.size() < 1) {
			targetSites = siteMapConfig.getAllRemoteSites();
		}
		for (Object element : targetSites) {
			String siteId = (String) element;
			// The first known site wins: the client is redirected there and the loop stops, while
			// unknown ids are logged and skipped. If no site is known, nothing is written to the
			// response.
			if (siteMapConfig.isKnownSite(siteId)) {
				Site targetSite = siteMapConfig.getSite(siteId);
				StringBuffer redirect = new StringBuffer();
				// The original query string is passed on unchanged, so the remote receiver gets
				// the same action=getEventResponse request with the same EventId.
				redirect.append(targetSite.getUrl()).append("/")
						.append("RemoteEventReceiverServlet?")
						.append(queryString);
				try {
					response.sendRedirect(redirect.toString());
				} catch (Exception ex) {
					debugLogger.error("Following exception occured while handling get event response action  " + event.toDisplayString() + " to RemoteEventReceiver.", ex);
				}
				break;
			} else {
				debugLogger.warn("SiteId [" + siteId + "] is unknown. Skipping site.");
			}
		}
	}

	/**
	 * Unpacks a string such as a=1&b=2 into the event parameters a=1 and b=2.
	 */
	private void addAdditonalArguments(GatewayEvent event, Object additionalArguments) {
		String additionalArg = null;
		// A value taken from the parameter map is a String array, and only its first element is
		// used; any other value is cast to String.
		if (additionalArguments instanceof String[]) {
			additionalArg = ((String[]) additionalArguments)[0];
		} else {
			additionalArg = (String) additionalArguments;
		}
		// StringTokenizer skips empty tokens, so a&&b yields only a and b.
		StringTokenizer stringtokenizer = new StringTokenizer(additionalArg, "&");
		while (stringtokenizer.hasMoreTokens()) {
			String argument = stringtokenizer.nextToken();
			// The split is at the first equals sign, so x=1=2 gives key x and value 1=2, and a
			// token with no equals sign becomes a key with an empty value.
			int index = argument.indexOf("=");
			String key = null;
			String value = null;
			//get key and value
			if (index > -1) {
				key = argument.substring(0, index);
				value = argument.substring(index + 1, argument.length());
			} else {
				key = argument;
				value = "";
			}
			//add additional arguments to event.
			event.setParameter(key, value);
		}
	}

	/**
	 * Loads a class by name for the logger fields and turns a ClassNotFoundException into a
	 * NoClassDefFoundError.
	 */
	static Class class$(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
