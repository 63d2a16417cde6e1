package com.torretix.products.gateway.admin;

import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This is a singleton class that actually reads the plain text audit log
 * file. It identifies different log messages separated by a unique EVENTID,
 * and also stores instances of AuditLogMessage class representing each log
 * message in memory.
 */
public class TextAuditLogReader extends TreeMap implements AuditLogReader {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(TextAuditLogReader.class);

    /**
     * The last token (DETAILS) collects the rest of each line and any continuation lines.
     */
    public static String LOG_MSG_FORMAT =
        "EVENTID TIMESTAMP LEVEL [LOGGER] DETAILS";
    //format of the TIMESTAMP token in log messages
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;
    public static final int VIEW_EXPANDED = 2;
    public static final int VIEW_COLLAPSED = 3;

    public static NumberKeyedHashMap LOG_MSG_FORMAT_TOKENS =
        parseLogMsgFormatTokens(LOG_MSG_FORMAT);

    public static ArrayList logMsgKeysList = new ArrayList();

    private static TextAuditLogReader instance = null;
    /**
     * Sort and view state is static, so it is shared across all callers of the singleton.
     */
    private static int currentSorting = SORT_ASC;
    private static int currentViewMode = VIEW_COLLAPSED;
    private static int lastReadLineNumber = 0;

    private TextAuditLogReader() {
    }

    private static NumberKeyedHashMap parseLogMsgFormatTokens(String formatString) {
        int count = 0;
        NumberKeyedHashMap tokensMap = new NumberKeyedHashMap();
        StringTokenizer tokens = new StringTokenizer(formatString);
        while (tokens.hasMoreTokens()) {
            tokensMap.put(count++, tokens.nextToken());
        }
        return tokensMap;
    }

    public static synchronized TextAuditLogReader getInstance() {
        if (instance == null) {
            instance = new TextAuditLogReader();
        }
        return instance;
    }

    public void read(File file) {
        if (file == null) {
            debugLogger.error("NULL Audit Log File provided to the reader");
            return;
        }

        String auditLogFilePath = file.getAbsolutePath();
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("Started reading audit log file " +
                              auditLogFilePath);
        }

        LineNumberReader reader = null;
        try {

            if (!file.exists()) {
                // A missing file is created from the local audit log before it is opened.
                new AuditLogMerger().copyLocalAuditLogToMergedAuditLogFile();
            }
            reader = new LineNumberReader(new FileReader(file));

            // Each read replaces all previously loaded events and the event order list.
            this.clear();
            //logMsgKeysList holds eventIDs in same order as in the file
            logMsgKeysList.clear();
            // the list is refilled in file order, so the sort order is ascending again
            currentSorting = SORT_ASC;
            AuditLogMessage alm = null;
            EventAuditLog eventAuditLog = null;
            String line = reader.readLine();
            String currentEventId = "";
            int messageIndex = 0;

            Integer currentKey = null;

            while (line != null) {
                if (line.length() > 0) {
                    try {
                        if (isValidLogMessage(line)) {
                            alm = new AuditLogMessage(line, LOG_MSG_FORMAT);
                            currentEventId =
                                    alm.getValue("EVENTID");

                            if (this.containsKey(currentEventId)) {
                                //we already have messages for this eventID:
                                //add line as an instance of AuditLogMessage at the end of its list
                                eventAuditLog = (EventAuditLog)this.get(currentEventId);
                                // A message for an already seen event gets the next index after
                                // its existing messages.
                                messageIndex = eventAuditLog.size();
                            }
                            else {
                                //No existing instance for this currentEventID
                                //create a new instance of EventAuditLog representing log messages for this eventId
                                eventAuditLog = new EventAuditLog();
                                this.put(currentEventId, eventAuditLog);
                                logMsgKeysList.add(currentEventId);
                                messageIndex = 0;
                            }
                            // currentKey is kept for continuation lines, which are appended to the
                            // last message added.
                            currentKey = new Integer(messageIndex);
                            eventAuditLog.put(currentKey, alm);

                        }
                        else { //append details of current record
                            //get last log message from eventAuditLog for this eventId
                            //and append content of line to its details

                            alm =
                                    (AuditLogMessage)((EventAuditLog)this.get(currentEventId)).get(currentKey); //eventAuditLog-><alm,alm,...,alm>
                            int details_token_index =
                                    LOG_MSG_FORMAT_TOKENS.size() - 1;
                            String key =
                                    (String)LOG_MSG_FORMAT_TOKENS.get(details_token_index);

                            String details_value = alm.getValue(key);
                            //change the details_value of last log message to accumulate lines
                            alm.put(key,
                                    details_value + " " + line); //replace oldvalue with accumulated value
                        }
                    }
                    catch (Exception ex) {
                        debugLogger.error(ex);
                    }
                }
                line = reader.readLine();
            }

        }
        catch (FileNotFoundException fne) {
            debugLogger.error("Audit Log File " +auditLogFilePath + " not found", fne);
        }
        catch (IOException ioe) {
            debugLogger.error("IOException occured while reading Audit Log File " + auditLogFilePath, ioe);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ioe) {
                debugLogger.error("IOException occured while closing Audit Log File " + auditLogFilePath, ioe);
            }
        }

        // Sorting runs even after a read error, on whatever was loaded.
        sortMessagesInEventAuditLogInstances();

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("Finished reading audit log file " + auditLogFilePath);
        }
    }

    public static StringTokenizer getLogMsgFormatTokens() {
        return new StringTokenizer(LOG_MSG_FORMAT);
    }

    public int getCurrentSortOrder() {
        return currentSorting;
    }

    /**
     * A line counts as a message start only when its first token parses as a Uuid; anything else
     * is a continuation.
     */
    private boolean isValidLogMessage(String line) {
        boolean isValid = false;
        try {
            StringTokenizer tempTokens = new StringTokenizer(line);

            // a log message starts with a valid event id
            if (tempTokens.hasMoreTokens()) {
                String testID = tempTokens.nextToken();
                Uuid.fromString(testID);
                isValid = true;
            }
        }
        catch (Exception ex) {
            isValid = false;
        }
        return isValid;
    }

    public int getViewMode() {
        return currentViewMode;
    }

    public void setViewMode(int viewMode) {
        currentViewMode = viewMode;
    }

    private void sortMessagesInEventAuditLogInstances() {
        //traverse MasterMap for each eventAuditLog, call sort on each instance
        Iterator eai = this.keySet().iterator();
        String eventId = "";
        EventAuditLog eventAuditLog = null;

        while (eai.hasNext()) {
            eventId = (String)eai.next();
            eventAuditLog = (EventAuditLog)this.get(eventId);
            eventAuditLog.sort();
        }
    }

    /**
     * Reverses the order of logMsgKeysList when the requested order differs from the current one.
     */
    public void sort(int order) {
        if (order == SORT_ASC || order == SORT_DESC) {
            if (currentSorting != order) {
                currentSorting = order;
                //invert order of elements in logMsgKeysList
                //ALGO :- copy logMsgKeysList in to a backUpList, clear logMsgKeysList
                //then add elements from the end of backUpList
                //into logMsgKeysList to maintain inverse order
                ArrayList backUpList = new ArrayList(logMsgKeysList);
                logMsgKeysList.clear();
                for (int i = backUpList.size() - 1; i >= 0; i--) {
                    logMsgKeysList.add(backUpList.get(i));
                }
            }
        }
    }
}
