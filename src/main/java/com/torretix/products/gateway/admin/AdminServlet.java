/*
 * Serves the gateway's admin web pages. Every GET or POST goes to one dispatcher, which reads the
 * "action" parameter and calls a handler; the handler then forwards to a JSP page or writes a
 * plain-text reply. Handlers work on shared singletons: the gateway configuration, the queue
 * manager, and the event manager with its processor pools and persistence listener. At init an
 * audit log reader is published in the servlet context and loaded from the merged audit log file,
 * and a later reload re-merges the remote log and publishes the reader again. Purging looks events
 * up by id, removes each from the queue that fits its state, and reports remote failures to the
 * source site. It then deletes the event's shadow directory locally and on the file server.
 */
package com.torretix.products.gateway.admin;

import com.geometric.ep.products.fsclient.FileServerClient;
import com.geometric.ep.products.fsclient.FileServerClientFactory;
import com.geometric.ep.products.fsclient.exception.FileServerConnectionException;
import com.geometric.ep.products.fsclient.exception.FileTransferException;
import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.config.Site;
import com.torretix.products.gateway.config.SiteMapConfig;
import com.torretix.products.gateway.event.EventManager;
import com.torretix.products.gateway.event.EventState;
import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.event.IllegalStateTransitionException;
import com.torretix.products.gateway.event.persistance.PersistanceListener;
import com.torretix.products.gateway.event.process.EventProcessorPool;
import com.torretix.products.gateway.event.queue.NoSuchQueueException;
import com.torretix.products.gateway.event.queue.QueueManager;
import com.torretix.products.gateway.event.queue.QueueState;
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.event.queue.UnblockOption;
import com.torretix.products.gateway.util.ErrorCodes;
import com.torretix.products.gateway.util.FileUtil;
import com.torretix.products.gateway.util.GatewayException;
import com.torretix.products.gateway.util.HttpRequester;
import com.torretix.products.gateway.util.LocaleToCharsetMap;
import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is the central servlet which provides admin functionalities. 
 * Based on request parameter actual functionality to be provided is decided 
 * and that function is called to get the required work done.
 */
public class AdminServlet extends HttpServlet {
    
    /**
     * Static, so one logger serves every instance of this servlet and every request thread.
     */
    private static Logger debugLogger = LoggerUtil.getDebugLogger(AdminServlet.class);
    /**
     * Reader that is also published in the servlet context under AUDIT_LOG_READER_KEY.
     * parseEventAuditLog always sets it to the TextAuditLogReader singleton, so the context lookup
     * in init only decides whether the context attributes get written.
     */
    private AuditLogReader auditLogReader;
    
    /**
     * Init method in servlet life cycle.
     * 
     */
    public void init() throws ServletException{
        super.init();
        ServletContext context = getServletConfig().getServletContext();
        // Reuses a reader that something else may already have put in the shared servlet context.
        auditLogReader = (AuditLogReader)context.getAttribute(AuditLogReader.AUDIT_LOG_READER_KEY);
        // When no reader is published yet, this stores the text reader together with its
        // message-format tokens, so other users of the context find both under their keys.
        if(auditLogReader == null){
            auditLogReader = TextAuditLogReader.getInstance();
            context.setAttribute(AuditLogReader.AUDIT_LOG_READER_KEY, auditLogReader);
            context.setAttribute(AuditLogReader.LOG_MSG_FORMAT_TOKENS_KEY, TextAuditLogReader.LOG_MSG_FORMAT_TOKENS);
        }
        // The merged log is parsed once at startup, so the reader holds entries before the first
        // request arrives.
        parseEventAuditLog();
    }
    
    /**
     * Get the auditlog file to be parsed.
     * 
     */
    private void parseEventAuditLog(){
        
        // Replaces whatever init found in the context with the text reader singleton before
        // reading.
        auditLogReader = TextAuditLogReader.getInstance();
        
        GatewayConfig config = GatewayConfig.getInstance();
        // The file path comes from configuration; reloadMergedAuditLog rewrites this same merged
        // file through AuditLogMerger before it calls back into this method.
        String mergedAuditLogFilePath = config.getMergedAuditLogFilePath();
        File eventAuditLogFile = new File(mergedAuditLogFilePath);
        
        // The reader parses the whole file into its own state; other code then reads that state
        // through the context attribute.
        auditLogReader.read(eventAuditLogFile);
    }
    
    /**
     * Method doGet to handle get type of request.
     * 
     * @param request HttpServletRequest to read parameters required for doing work
     * @param response HttpServletResponse to write resultant content
     * 
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Sends GET to the same dispatcher as POST, so an action works with either HTTP method.
        handleRequest(request, response);
    }
    
    
    /**
     * Method doPost to handle post type of request.
     * 
     * @param request HttpServletRequest to read parameters required for doing work
     * @param response HttpServletResponse to write resultant content
     * 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Sends POST to the shared dispatcher; the form method does not change which action runs.
        handleRequest(request, response);
    }
    
    
    /**
     * Method handlerequest to handle request types of get or post.
     * 
     * @param request HttpServletRequest to read parameters required for doing work
     * @param response HttpServletResponse to write resultant content
     * 
     */
    private void handleRequest(	HttpServletRequest request, 
    HttpServletResponse response) 
    		throws ServletException, IOException {
    if (debugLogger.isInfoEnabled()) {
                debugLogger.info("AdminServlet.handleRequest started");
            }
            // The charset is chosen from the request locale, which the container takes from the
            // Accept-Language header.
            Locale requestLocale = request.getLocale();
        LocaleToCharsetMap localeToCharsetMap = LocaleToCharsetMap.getInstance();
        String charset = localeToCharsetMap.getCharset(requestLocale);
        // This must run before the first getParameter call; once the container has decoded the
        // parameters, a new encoding no longer applies to them.
        request.setCharacterEncoding(charset);
        // A missing or unknown action takes the last branch and shows the admin index page.
        String actionVal = request.getParameter("action");
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("action=" + actionVal);
        }
            // The literal is the receiver, so a null action just fails each test, and matching
            // ignores case, so "LOGIN" and "login" both reach doLogin.
            if("login".equalsIgnoreCase(actionVal)) {
                //Login Process
            doLogin(request, response);
            
            }else if("addEvent".equalsIgnoreCase(actionVal)) {
            //add event configuration
            addEvent(request, response);	
            
            }else if("modifyEvent".equalsIgnoreCase(actionVal)) {
                //modify event configuration
                    modifyEvent(request, response);	 		
            
            }else if("deleteEvent".equalsIgnoreCase(actionVal)) {
                //delete event configuration
                    deleteEvent(request, response);	 		 	 		
            
            }else if("reloadConfiguration".equalsIgnoreCase(actionVal)) {
                reloadConfiguration(request, response);	 		 	 		
                
            }else if("reloadAuditLog".equalsIgnoreCase(actionVal)) {
                // The "reloadAuditLog" action is served by reloadMergedAuditLog, which merges the
                // remote log before it re-reads.
                reloadMergedAuditLog(request, response);	 		 	 		
            
            }else if("getAuditLog".equalsIgnoreCase(actionVal)) {
                getAuditLog(request, response);	 		 	 		
            
            } else if("unblockLocalqueues".equalsIgnoreCase(actionVal)) {
                // A NoSuchQueueException for any queue name stops the loop at that name; queues
                // earlier in the list stay unblocked, and the error page names the local host.
                try {
                    unblockLocalqueues(request, response);
                } catch (NoSuchQueueException ex) {
                    request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                    request.setAttribute("errorMsg", "Error occured while unblocking local queue on server " + GatewayConfig.getInstance().getLocalHostName() + "\nDetailed Message: " + ex.getLocalizedMessage());
                    forwardRequest(request, response, "/error/error.jsp");
                    return;
                }	 		 	 		
                
            } else if("unblockRemotequeues".equalsIgnoreCase(actionVal)) {
                // Same handling as the local branch, but the message names no host, because the
                // failing queue belongs to the remote side.
                try {
                    unblockRemotequeues(request, response);
                } catch (NoSuchQueueException ex) {
                    request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                    request.setAttribute("errorMsg", "Error occured while unblocking remote queue. \nDetailed Message: " + ex.getLocalizedMessage());
                    forwardRequest(request, response, "/error/error.jsp");
                    return;
                }	 		 	 		
                
            } else if("unlockPools".equalsIgnoreCase(actionVal)) {
                unlockPools(request, response);	 		 	 		
                
            } else if("purgeEvent".equalsIgnoreCase(actionVal)){
                // The purge form has two submit buttons and only the pressed one is sent as a
                // parameter, so its presence picks between purging and only listing events.
                if(request.getParameter("btnPurgeEvents") != null){
                    purgeEvent(request, response);
                }else if(request.getParameter("btnGetEvents") != null){
                    getEvents(request, response);
                }
                
            } else {
            //forward request to home page
            forwardRequest(request, response, "/admin/index.jsp");
            }
            // Runs after the handler's forward has returned, so it logs the end of the whole
            // request.
            if (debugLogger.isInfoEnabled()) {
            debugLogger.info("AdminServlet.handleRequest finished");
            }
        }
        
        /**
         * Login succeeds only when the user name equals "admin" exactly, with case, and the
         * password equals the configured admin password. A null password fails before the
         * comparison, so no NullPointerException occurs.
         */
        private void doLogin(HttpServletRequest request, HttpServletResponse response) 
        		throws ServletException, IOException {
            if (debugLogger.isInfoEnabled()) {
                    debugLogger.info("Login process started");
                }
            //perform login
                String userName = request.getParameter("txtUserName");
                String password = request.getParameter("txtPassword");
                if("admin".equals(userName) && password != null && password.equals(GatewayConfig.getInstance().getAdminPassword()))
                {
                    forwardRequest(request, response, "/admin/main.jsp");
                }else{
                    // The JSP receives the invalidLoginInfo flag and a one-element message list;
                    // the same message is used whether the name or the password was wrong.
                    ArrayList errorMessages = new ArrayList();
                    errorMessages.add("Invalid UserName");
                    request.setAttribute("invalidLoginInfo",Boolean.TRUE);
                    request.setAttribute("errorMsgs",errorMessages);
                    forwardRequest(request, response, "/admin/index.jsp");
                }
                if (debugLogger.isDebugEnabled()) {
                    debugLogger.debug("Login process finished");
                }
        }
        
        /**
         * Dispatcher paths are relative to the web application root. forward needs a response that
         * is not yet committed, so each handler calls this as its final step.
         */
        private void forwardRequest(	HttpServletRequest request, 
        HttpServletResponse response, 
        String forwardURL) 
        		throws ServletException, IOException {
        getServletContext().getRequestDispatcher(forwardURL).forward(request,response);
        }
        
        private void addEvent(HttpServletRequest request, HttpServletResponse response) 
        		throws ServletException, IOException {
            debugLogger.error("AdminServlet.addEvent not implemented");
        }
        
        private void modifyEvent(HttpServletRequest request, HttpServletResponse response) 
        		throws ServletException, IOException {
            debugLogger.error("AdminServlet.modifyEvent not implemented");
    }
    
    private void deleteEvent(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException {
            debugLogger.error("AdminServlet.deleteEvent not implemented");
    }
    
    /**
     * Re-reads the gateway configuration in place. Any exception from the reload shows the error
     * page with the exception message; on success the configured-events page is shown and reads
     * the new values.
     */
    private void reloadConfiguration(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException 
    {
        try
        {
            //perform reload Configuration
            debugLogger.debug("Reload Configuration Started");
            // Reloads the shared singleton, so every component that calls
            // GatewayConfig.getInstance() sees the new values from here on.
            GatewayConfig.getInstance().reload();
            debugLogger.debug("Reload Configuration Finished");
            
        } catch(Exception exc) {
            debugLogger.error(exc.getMessage());
            request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
            request.setAttribute("errorMsg", exc.getMessage());
            
            forwardRequest(request, response, "/error/error.jsp");
            // The return stops the success forward from running after the error forward has
            // already been made.
            return;
        }
        forwardRequest(request,response,"/admin/configuredEvents.jsp");
    }
    
    private void reloadAuditLog(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException {
            debugLogger.error("AdminServlet.reloadAuditLog not implemented");
    }
    /**
     * Pulls the remote audit log, merges it into the merged file, and re-parses that file. The
     * context attribute is removed for the duration of the re-read and then set again to the
     * refreshed reader.
     */
    private void reloadMergedAuditLog(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException 
    		{
        try
        {
            //perform reload Merged Audit log
            debugLogger.debug("Reload Merged AuditLog Started");
            AuditLogMerger auditLogMerger = new AuditLogMerger();
            // The returned path is handed straight to merge, so the remote copy has to be
            // available locally before the merge starts.
            String remoteAuditLogPath = auditLogMerger.getRemoteAuditLog();
            auditLogMerger.merge(remoteAuditLogPath);
            ServletContext context = getServletConfig().getServletContext();
            context.removeAttribute(AuditLogReader.AUDIT_LOG_READER_KEY);
            // Runs after the merge so that the parse sees the newly merged content.
            parseEventAuditLog();
            context.setAttribute(AuditLogReader.AUDIT_LOG_READER_KEY, auditLogReader);
            
            debugLogger.debug("Reload Merged AuditLog Finished");
        } catch(Throwable ae){
            debugLogger.error("Error in Reloading Merged AuditLog", ae);
            ae.printStackTrace();
        } finally {
            // The viewer page is shown in every case, so after a failed reload it shows whatever
            // reader state the context holds.
            forwardRequest(request,response,"/admin/auditLogViewer.jsp");
        }
        
    }
    
    /**
     * Replies with one plain-text line, a file path, instead of forwarding to a page. The local
     * audit log is first copied into the root shadow directory under the configured remote log
     * file name.
     */
    private void getAuditLog(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException 
    		{
        try
        {
            PrintWriter out = response.getWriter();
            
            //copy the local audit log into the shadow dir and write its path
            GatewayConfig config = GatewayConfig.getInstance();
            String eventLog = config.getLocalAuditLogFilePath();
            
            String shadowDir = config.getRootShadowDirPath();
            // Ensures exactly one separator between directory and file name; for example
            // "/data/shadow" becomes "/data/shadow/", and the file name is added after that.
            if(!shadowDir.endsWith(File.separator)){
                shadowDir = shadowDir + File.separator;
            }
            String eventLogPath = shadowDir + config.getRemoteAuditLogFileName();
            
            FileUtil.copyTextFile(eventLog, eventLogPath, false);
            // The reply body is the path of the copy, not the log content.
            out.println(eventLogPath);
        } catch(Throwable ae){
            debugLogger.error("Error in sending AuditLog", ae);
            ae.printStackTrace();
            // A failure becomes an HTTP 500 whose message holds the exception text.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error in sending AuditLog: " + ae.getMessage());
        }
    }
    
    /**
     * Unblocks every local queue named by a repeated "queueName" parameter. "retryFailedEvent" and
     * "removeFailedEvent" map to the matching UnblockOption, ignoring case. When the option or the
     * names are missing or empty, nothing is changed and only the page is shown.
     */
    private void unblockLocalqueues(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException, NoSuchQueueException 
    {
        String unblockOption = request.getParameter("unblockOption");
        Map map = request.getParameterMap();
        // getParameterMap maps each name to a String array, which keeps every value of a repeated
        // checkbox parameter.
        String[] queueNames = (String[])map.get("queueName");
        QueueManager queueManager = QueueManager.getInstance();
        if ((unblockOption != null) && (unblockOption.length() > 0) && (queueNames != null) && (queueNames.length > 0)) {
            for (int i = 0; i < queueNames.length; i++) {
                if (unblockOption.equalsIgnoreCase("retryFailedEvent")) {
                    queueManager.returnBlockedLocalQueue(queueNames[i], UnblockOption.RETRY_FAILED_EVENT);
                }
                else if (unblockOption.equalsIgnoreCase("removeFailedEvent")) {
                    queueManager.returnBlockedLocalQueue(queueNames[i], UnblockOption.REMOVE_FAILED_EVENT);
                }
                else {
                    // An unrecognised option is logged once per queue name and no queue is
                    // changed.
                    debugLogger.error("Invalid value for request parameter unblockOption " + unblockOption + " for action unblockLocalqueues");
                }
        }
        }
        forwardRequest(request,response,"/admin/blockedLocalUsers.jsp");
    }
    
    /**
     * Unblocks the named remote queues. The retry option returns the queue directly. The remove
     * option first moves the blocked event into the error-response state and tells the source
     * site; the queue is returned only after that message has been sent. If sending fails, the
     * loop stops and this queue is not returned.
     */
    private void unblockRemotequeues(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException, NoSuchQueueException 
    {
        String unblockOption = request.getParameter("unblockOption");
        Map map = request.getParameterMap();
        String[] queueNames = (String[])map.get("queueName");
        QueueManager queueManager = QueueManager.getInstance();
        
        if ((unblockOption != null) && (unblockOption.length() > 0) && (queueNames != null) && (queueNames.length > 0)) {
            for (int i = 0; i < queueNames.length; i++) {
                if (unblockOption.equalsIgnoreCase("retryFailedEvent")) {
                    queueManager.returnBlockedRemoteQueue(queueNames[i], UnblockOption.RETRY_FAILED_EVENT);
                }
                else if (unblockOption.equalsIgnoreCase("removeFailedEvent")) {
                    
                    // Reads the event at the head of the blocked remote queue through peek; this
                    // is the event whose failure is reported back.
                    GatewayEvent blockedEvent = queueManager.getQueue(queueNames[i], QueueType.REMOTE.getName(), QueueState.BLOCKED.getName()).peek();
                    try {
                        // setState rejects transitions it considers illegal; the forced setter
                        // still sets the state, so the failure report always goes out in
                        // SENDING_REMOTE_PROCESSING_ERROR_RESPONSE.
                        blockedEvent.setState(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    } catch(IllegalStateTransitionException e) {
                        debugLogger.error("unblockRemotequeues: IllegalStateTransitionException is not expected here. Forcebally forwarding event state to SENDING_REMOTE_PROCESSING_ERROR_RESPONSE",e);
                        blockedEvent.setStateForce(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    }
                    try {
                        sendRemoteEventFailureResponse(blockedEvent);
                        // Runs only after the source site has been sent the response, because an
                        // exception in the send skips this line.
                        queueManager.returnBlockedRemoteQueue(queueNames[i], UnblockOption.REMOVE_FAILED_EVENT);
                        
                    } catch (Exception e) {
                        debugLogger.error("Exception in AdminServlet while unblocking remote queue ["+ queueNames[i] + "]", e);
                        request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                        request.setAttribute("errorMsg", "Error occured while unblocking queue "+ queueNames[i] + " on server ");
                        // The error page is shown and the remaining queue names are not processed;
                        // queues handled before this one stay unblocked.
                        forwardRequest(request, response, "/error/error.jsp");
                        return;
                    }
                    
                }
                else {
                    debugLogger.error("Invalid value for request parameter unblockOption " + unblockOption + " for action unblockRemotequeues");
                }
            }
        }
        forwardRequest(request,response,"/admin/blockedRemoteUsers.jsp");
    }
    
    /**
     * Tells the event's source site that remote processing failed. The site is found through the
     * event's "SourceSiteId" parameter in the site map, and a POST goes to that site's URL with
     * "/RemoteEventReceiverServlet" added. The POST carries the action name, the serialised event
     * parameters and this gateway's own site id.
     */
    private void sendRemoteEventFailureResponse(GatewayEvent event) throws GatewayException {
        debugLogger.info("Sending remote processing error response for event " + event.toDisplayString() +" Started.");
        GatewayConfig config = GatewayConfig.getInstance();
        SiteMapConfig siteMapConfig = config.getSiteMapConfig();
        String sourceSiteId = event.getParameter("SourceSiteId");
        if(debugLogger.isDebugEnabled()) {
            debugLogger.debug("Sourece site id ["+ sourceSiteId + "]");
        }
        // A missing or empty id is rejected before the site map lookup; an id that is not in the
        // map is rejected next.
        if(sourceSiteId == null || sourceSiteId.length() < 1) {
            throw new GatewayException("SourceSiteId is not specified for event ["+ event.toDisplayString() + "]");
        }
        Site sourceSite = siteMapConfig.getSite(sourceSiteId);
        if(sourceSite == null) {
            throw new GatewayException("Site ["+ sourceSiteId + "] for event ["+ event.toDisplayString() + "] is unknown.");
        }
        // The path is added with no separator check; for a site URL "X" the target becomes
        // "X/RemoteEventReceiverServlet".
        String url = sourceSite.getUrl() + "/RemoteEventReceiverServlet";
        String eventStr = event.writeEventParametersToString();
        // Sends this gateway's own site id so the receiver can tell which site answered.
        String responseSenderSiteId = siteMapConfig.getSelfSite().getId();
        Properties responseRequestData = new Properties();
        responseRequestData.setProperty("action","remoteProcessingFinishedResponse");
        responseRequestData.setProperty("eventString",eventStr);
        responseRequestData.setProperty("ResponseSenderSiteId",responseSenderSiteId);
        
        try {
            URL urlObj = new URL(url);
            HttpRequester httpRequester= new HttpRequester(urlObj);
            httpRequester.sendPostMessage(responseRequestData);
            
        } catch(MalformedURLException e) {
            // Both URL errors and I/O errors are wrapped in GatewayException, so callers handle a
            // single checked type.
            throw new GatewayException(e);
        } catch(IOException e) {
            throw new GatewayException(e);
        }
        debugLogger.info("Sending remote processing error response for event " + event.toDisplayString() +" to sourece site ["+sourceSiteId+"] finished.");
    }
    
    
    /**
     * Clears the resource-creation retry flag of the async and/or sync event processor pools named
     * in the repeated "poolName" parameter. Names match ignoring case; unknown names are logged
     * and skipped.
     */
    private void unlockPools(	HttpServletRequest request, 
    HttpServletResponse response) 
    		throws ServletException, IOException 
    		{
        
        Map map = request.getParameterMap();
        String[] poolNames = (String[])map.get("poolName");
        EventManager eventManager = EventManager.getInstance();
        EventProcessorPool asyncEventProcessorPool = eventManager.getAsyncEventProcessorPool();
        EventProcessorPool syncEventProcessorPool = eventManager.getSyncEventProcessorPool();
        
        String poolName = "";
        // The null test sits in the loop condition, so with no pool names the loop is skipped and
        // the status page is still shown.
        for (int i = 0; poolNames != null && i < poolNames.length; i++) {
            poolName = poolNames[i];
            if (poolName.equalsIgnoreCase("asyncProcessorPool")) {
                asyncEventProcessorPool.resetResourceCreationRetryFlag();
            }
            else
                if (poolName.equalsIgnoreCase("syncProcessorPool")) {
                    syncEventProcessorPool.resetResourceCreationRetryFlag();
                }
                else {
                    debugLogger.error("Invalid name of pool " + poolName + " received for unlocking.");
                }
            }
            forwardRequest(request,response,"/admin/poolStatus.jsp");
        }
        
        /**
         * For each selected event id, loads the event from persistence and removes it in the way
         * its queue type and current state require; isDone records whether the removal worked.
         * Remote removals also report a failure to the source site. Shadow directories are deleted
         * only for removed events whose id is not also listed in "deleteshadow".
         */
        private void purgeEvent(HttpServletRequest request, HttpServletResponse response) 
        		throws ServletException, IOException 
        		{
            debugLogger.error("AdminServlet.purgeEvent START");
            
            
            Map map = request.getParameterMap();
            String[] eventIDs = (String[])map.get("eventID");
            String[] deleteshadowArr = (String[])map.get("deleteshadow");
            GatewayEvent event = null;
            boolean isDone = false;
            
            if((eventIDs != null) && (eventIDs.length > 0)){
                QueueManager queueMgr = QueueManager.getInstance();
                PersistanceListener listener = EventManager.getInstance().getPersistanceListener();
                
                for (int i=0; i<eventIDs.length; i++) {
                    // Reset for each id, so a success for one event cannot trigger shadow deletion
                    // for the next.
                    isDone = false;
                    
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("EventID :" + eventIDs[i] );
                    }
                    
                    event = null;
                    String eventID = eventIDs[i];
                    
                    try
            {
            // The id string is parsed into a Uuid before the lookup. A database error stops the
            // whole batch and shows the error page; events already purged in this loop stay
            // purged.
            event = listener.findEventById(Uuid.fromString(eventID));
            }catch (SQLException sqe) {
            debugLogger.error("Error in Retriving Event from Database :",sqe);
            debugLogger.error(sqe.getMessage());
            request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
            request.setAttribute("errorMsg", sqe.getMessage());
            forwardRequest(request, response, "/error/error.jsp");
            return;
            }
            
            //event details
            QueueType evntQueueType = event.getQueueType();
            // States are compared by name, ignoring case, against the EventState names below.
            String evntState = event.getState().getName();
            String evntTriggeredByUser = event.getEventTriggeredByUser();
            
            // Enum compareTo returns zero only for the same constant, so this test is the same as
            // an equality check.
            if(evntQueueType.compareTo(QueueType.LOCAL) == 0){
                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("Deleteing Local Event");
                }
                // The four local error states mean the event is blocking its queue.
                if(evntState.equalsIgnoreCase(EventState.LOCAL_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.LOCAL_POST_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.LOCAL_PRE_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR.getName())){
                    //delete Blocked Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Local Blocked Event");
                    }
                    try {
                        // The queue name passed is the user who triggered the event, so local
                        // queues are keyed by that user name here.
                        queueMgr.returnBlockedLocalQueue(evntTriggeredByUser, UnblockOption.REMOVE_FAILED_EVENT);
                        isDone = true;
                    } catch (NoSuchQueueException ex) {
                        request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                        request.setAttribute("errorMsg", "Error occured while unblocking local queue on server " + GatewayConfig.getInstance().getLocalHostName() + "\nDetailed Message: " + ex.getLocalizedMessage());
                        forwardRequest(request, response, "/error/error.jsp");
                        return;
                    }
                }else if(evntState.equalsIgnoreCase(EventState.LOCAL_PROCESSING.getName()) ||
                        evntState.equalsIgnoreCase(EventState.LOCAL_PRE_PROCESSING.getName()) ||
                        evntState.equalsIgnoreCase(EventState.LOCAL_POST_PROCESSING.getName()) ||
                        evntState.equalsIgnoreCase(EventState.SENDING_TO_REMOTE.getName())){
                    //delete Busy Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Local Busy Event");
                    }
                    isDone = queueMgr.removeEventFromBusyLocalQueue(event);
                }else if(evntState.equalsIgnoreCase(EventState.CREATED.getName()) ||
                        evntState.equalsIgnoreCase(EventState.LOCAL_RECEIVED.getName())){
                    //delete Queued Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Local Queued Event");
                    }
                    isDone = queueMgr.removeEventFromQueue(event);
                }else {
                    debugLogger.error("Invalid Event state to delete.");
                }
                
            }else if(evntQueueType.compareTo(QueueType.REMOTE) == 0){
                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("Deleteing Remote Event");
                }
                // Remote blocked events use the same order as unblockRemotequeues: state change,
                // failure report, then queue return, so a failed report leaves the queue
                // unreturned.
                if(evntState.equalsIgnoreCase(EventState.REMOTE_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.REMOTE_POST_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.REMOTE_PRE_PROCESSING_ERROR.getName())||
                        evntState.equalsIgnoreCase(EventState.REMOTE_TO_LOCAL_COMMUNICATION_ERROR.getName())){
                    //delete Blocked Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Remote Blocked Event");
                    }
                    try {
                        event.setState(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    } catch(IllegalStateTransitionException e) {
                        debugLogger.error("unblockRemotequeues: IllegalStateTransitionException is not expected here. Forcebally forwarding event state to SENDING_REMOTE_PROCESSING_ERROR_RESPONSE",e);
                        event.setStateForce(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    }
                    
                    try {
                        sendRemoteEventFailureResponse(event);
                        queueMgr.returnBlockedRemoteQueue(evntTriggeredByUser, UnblockOption.REMOVE_FAILED_EVENT);
                        isDone = true;
                        
                    } catch (Exception e) {
                        debugLogger.error("Exception in AdminServlet while unblocking remote queue ["+ evntTriggeredByUser + "]", e);
                        request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                        request.setAttribute("errorMsg", "Error occured while unblocking queue "+ evntTriggeredByUser + " on server ");
                        forwardRequest(request, response, "/error/error.jsp");
                        return;
                    }
                }else if(evntState.equalsIgnoreCase(EventState.REMOTE_PROCESSING.getName()) ||
                        evntState.equalsIgnoreCase(EventState.REMOTE_PRE_PROCESSING.getName()) ||
                        evntState.equalsIgnoreCase(EventState.REMOTE_POST_PROCESSING.getName())){
                    //delete Busy Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Remote Busy Event");
                    }
                    try {
                        event.setState(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    } catch(IllegalStateTransitionException e) {
                        debugLogger.error("unblockRemotequeues: IllegalStateTransitionException is not expected here. Forcebally forwarding event state to SENDING_REMOTE_PROCESSING_ERROR_RESPONSE",e);
                        event.setStateForce(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                    }
                    
                    try {
                        isDone = queueMgr.removeEventFromBusyRemoteQueue(event);
                        if(isDone){
                            sendRemoteEventFailureResponse(event);
                        }
                        
                    } catch (Exception e) {
                        debugLogger.error("Exception in AdminServlet while unblocking remote queue ["+ evntTriggeredByUser + "]", e);
                        request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                        request.setAttribute("errorMsg", "Error occured while unblocking queue "+ evntTriggeredByUser + " on server ");
                        forwardRequest(request, response, "/error/error.jsp");
                        return;
                    }
                }else if(evntState.equalsIgnoreCase(EventState.REMOTE_RECEIVED.getName())){
                    //delete Queued Event
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Remote Queued Event");
                    }
                    isDone = queueMgr.removeEventFromQueue(event);
                    if(isDone){
                        try {
                            event.setState(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                        } catch(IllegalStateTransitionException e) {
                            debugLogger.error("unblockRemotequeues: IllegalStateTransitionException is not expected here. Forcebally forwarding event state to SENDING_REMOTE_PROCESSING_ERROR_RESPONSE",e);
                            event.setStateForce(EventState.SENDING_REMOTE_PROCESSING_ERROR_RESPONSE);
                        }
                        try {
                            sendRemoteEventFailureResponse(event);
                            
                        } catch (GatewayException e) {
                            e.printStackTrace();
                            debugLogger.error("Exception in AdminServlet while unblocking remote queue ["+ evntTriggeredByUser + "]", e);
                            request.setAttribute("errorCode", ErrorCodes.UNKNOWN_ERROR);
                            request.setAttribute("errorMsg", "Error occured while unblocking queue "+ evntTriggeredByUser + " on server ");
                            forwardRequest(request, response, "/error/error.jsp");
                            return;
                        }
                    }
                }else {
                    debugLogger.error("Invalid Event state to delete.");
                }
            }else {
                debugLogger.error("Invalid event type of Event so not deleteing Event.");
            }
            
            if(isDone) {
                // the shadow is kept for events listed in the deleteshadow parameter
                boolean deleteshadow = true;
                // For example, with eventID {A, B} and deleteshadow {B}, both are purged but only
                // A's shadows are deleted. Matching ignores case.
                if((deleteshadowArr != null) && (deleteshadowArr.length > 0)){
                    for (int j=0; j<deleteshadowArr.length; j++) {
                        if(deleteshadowArr[j].equalsIgnoreCase(eventID)){
                            deleteshadow = false;
                            break;
                        }
                        
                    }
                }
                if(deleteshadow){
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("Deleteing Local Shadow for Event :" + eventID );
                    }
                    deleteLocalShadow(event);
                    // evntState was read before any state change in this pass, so this tests the
                    // original state; events that were SENDING_TO_REMOTE keep their file-server
                    // directory.
                    if(!evntState.equalsIgnoreCase(EventState.SENDING_TO_REMOTE.getName())) {
                        deleteFTPShadow(event);
                    }
                }
            }
            
        }//for end
    }
    
    // Reached only when no event triggered an early return to the error page.
    forwardRequest(request,response,"/admin/purgeevents.jsp");
}

/**
 * Deletes the event's shadow directory under the configured root, built as root, separator, event
 * shadow name; for example "/root" and "ev1" give "/root/ev1". A failure is only logged.
 */
public void deleteLocalShadow(GatewayEvent event){
    debugLogger.debug("deleteLocalShadow START");
    debugLogger.debug("Deleteting Shadow for Event:" + event.getName());
    GatewayConfig config = GatewayConfig.getInstance();
    String rootShadowDir = config.getRootShadowDirPath();
    String shadowDir = event.getShadowDir();
    
    String path = rootShadowDir + File.separator + shadowDir;
    
    File eventShadowDir = new File(path);
    boolean deleteStatus = deleteDirectory(eventShadowDir);
    if(!deleteStatus) {
        debugLogger.error("Error in deleting local shadow directory :"+path);
    }else {
        debugLogger.debug("Successfully deleted local shadow directory :"+path);
    }
    debugLogger.debug("deleteLocalShadow END");
}

/**
 * Deletes depth-first, because File.delete cannot remove a directory that still has entries. The
 * result of each child deletion is ignored, and the return value is that of the final delete on
 * dir. For a path that does not exist that delete returns false.
 */
public boolean deleteDirectory(File dir){
    if(dir.exists() ){
        File[] files = dir.listFiles();
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                deleteDirectory(files[i]);
            }else {
                files[i].delete();
            }
        }
    }
    return dir.delete();
}
/**
 * Removes the event's shadow directory from the file server. The client factory is initialised
 * from gatewayHome/config/fsclient-config.properties on each call. If initialisation or connect
 * fails, the method returns without trying the delete; delete errors are logged, and disconnect
 * always runs once connected.
 */
public void deleteFTPShadow(GatewayEvent event){
    debugLogger.debug("deleteFTPShadow START");
    FileServerClient fileServerClient = null;
    String gatewayHome = GatewayConfig.getGatewayHome();
    String shadowDir = event.getShadowDir();
    
    try {
        String configPath = gatewayHome + File.separator + "config" + File.separator + "fsclient-config.properties";
        debugLogger.debug("FS Client config file path ["+configPath+"]");
        FileServerClientFactory fileServerClientFactory = FileServerClientFactory.getInstance();
        fileServerClientFactory.initialize(configPath);
        fileServerClient = fileServerClientFactory.getFileServerClient();
        fileServerClient.connect();
    } catch (Exception fsce) {
        fsce.printStackTrace();
        debugLogger.debug(fsce);
        return;
    }
    
    try {
        // The same relative shadow directory name as the local copy is used as the path on the
        // file server.
        fileServerClient.deleteDir(shadowDir);
    } catch (FileTransferException fte) {
        fte.printStackTrace();
        debugLogger.debug(fte);
    } finally {
        // Runs in finally so the connection is closed even after a failed delete; a disconnect
        // error is only logged.
        try {
            fileServerClient.disconnect();
        } catch (FileServerConnectionException fsce) {
            fsce.printStackTrace();
            debugLogger.debug(fsce);
        }
    }
    debugLogger.debug("deleteFTPShadow END");
}

/**
 * Only shows the purge page so it can list events; forward errors are printed, and the caller gets
 * no response content.
 */
private void getEvents(HttpServletRequest request, HttpServletResponse response){
    try {
        forwardRequest(request,response,"/admin/purgeevents.jsp");
    } catch (ServletException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    
}
}
