package com.torretix.products.gateway.admin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class contains details of an individual log entry in the audit log file.
 * Each log entry consists of various tokens separated by space.
 * Since we have the exact sequence of tokens, we can reconstruct individual token values from
 * each log entry after tokenizing it depending on LOG_MSG_FORMAT.
 *
 * AuditLogMessage extends HashMap, where key =token and value=corresponding
 * value of the token. e.g. for LOG_MSG_FORMAT <EVENTID TIMESTAMP LEVEL [LOGGER] DETAILS>
 * we would add in this instance of AuditLogMessage as follows:
 * put("EVENTID", "b9a7d888:101111e8bce:-74bd");
 * put("TIMESTAMP","2004-08-16 18:24:15,800");
 * put("LEVEL","INFO");
 * put("LOGGER","gateway.audit");
 * put("DETAILS","Handler[type= SMTPHandler name=SMTPHandler ID=SmtpHandler  ...");
 */
public class AuditLogMessage extends HashMap {

    Logger logger = Logger.getLogger(AuditLogMessage.class);

    public AuditLogMessage(String line, String formatTokens) {
        parse(line, formatTokens);
    }

    /**
     * Maps each format token to the next value from the line. Brackets are stripped from key and
     * value. TIMESTAMP takes two line tokens (date and time) and the last key takes the rest of
     * the line joined by single spaces. A line with too few tokens throws NoSuchElementException
     * from nextToken().
     */
    private void parse(String line, String logMsgFormat) {
        StringTokenizer formatTokens = new StringTokenizer(logMsgFormat);
        StringTokenizer stLine = new StringTokenizer(line);
        StringBuffer sbTemp;
        String key = "";
        String value = "";
        int formatTokenCount = formatTokens.countTokens();
        int count = 0;
        sbTemp = new StringBuffer();
        while (formatTokens.hasMoreTokens()) {
            key = formatTokens.nextToken();
            //remove [ and ] from the key names
            if (key.startsWith("[")) {
                key = AuditLogMessage.removeCharFromString(key, "[", true, true);
            }
            if (key.endsWith("]")) {
                key = AuditLogMessage.removeCharFromString(key, "]", true, true);
            }
            // count is incremented here, so this test holds only for the last format token.
            if (count++ == formatTokenCount - 1) {
                // the last format token takes the rest of the line
                if (sbTemp.length() > 0) {
                    sbTemp.delete(0, sbTemp.length());
                }
                while (stLine.hasMoreTokens()) {
                    sbTemp.append(stLine.nextToken());
                    sbTemp.append(" ");
                }
                value = sbTemp.toString();
                if (value.length() > 0 && value.endsWith(" ")) {
                    value = value.substring(0, value.length() - 1);
                }
            }
            else if (key.equalsIgnoreCase(
                    "timestamp")) { //the timestamp spans two tokens of the line (date and time)
                if (sbTemp.length() > 0) {
                    // Unlike the last-token branch, this leaves the final character in the buffer.
                    // It is empty here for LOG_MSG_FORMAT, whose timestamp is the second token.
                    sbTemp.delete(0, sbTemp.length() - 1);
                }
                sbTemp.append(stLine.nextToken());
                sbTemp.append(" ");
                sbTemp.append(stLine.nextToken());
                value = sbTemp.toString();
            }
            else {
                value = stLine.nextToken();
                if (value.startsWith("[")) {
                    value = AuditLogMessage.removeCharFromString(value, "[", true, true);
                }
                if (value.endsWith("]")) {
                    value = AuditLogMessage.removeCharFromString(value, "]", true, true);
                }
            }
            this.put(key, value);
        }
    }

    public String getValue(String key) {
        return (String)this.get(key);
    }

    public static String removeCharFromString(String someString, String token,
                                              boolean removeFromPrefix,
                                              boolean removeFromSuffix) {
        // Null and empty input come back unchanged. Each side drops at most one occurrence: "[[x]"
        // becomes "[x".
        if (someString == null || someString.length() <= 0) {
            return someString;
        }
        if (removeFromPrefix && someString.startsWith(token)) {
            someString = someString.substring(token.length(), someString.length());
        }
        if (removeFromSuffix && someString.endsWith(token)) {
            someString = someString.substring(0, someString.length() - token.length());
        }
        return someString;
    }

    /**
     * Compare AuditLogMessage intances by the value of their timestamp property
     *
     * @param alm is the another AuditLogMessage whose timstamp is compared to this one
     * @return true is this AuditLogMessags timestamp value is less than the one supplied in alm
     */
    public boolean hasSmallerTimestampThan(AuditLogMessage alm) {
        long thisTimeStamp = 0;
        long thatTimeStamp = 0;

        boolean isSmaller = false;
        try {
            thisTimeStamp = this.getTimestamp();
            thatTimeStamp = alm.getTimestamp();
            isSmaller = (thisTimeStamp < thatTimeStamp);
        }
        catch (ParseException pe) {
            logger.error("Exception occurred while parsing timestamp in log messages: " +
                         "TIMESTAMP_FORMAT [" + TextAuditLogReader.TIMESTAMP_FORMAT +
                         "]" + "Timestamp value [" + getTimestampString() + "]." + "\nException Details: ",
                         pe);
        }
        return isSmaller;
    }

    /**
     * @return returns value of the TIMESTAMP property in this AuditLogMessage instance
     */
    public String getTimestampString() {
        return (String)this.get("TIMESTAMP");
    }

    /**
     * @return returns milliseconds representing value of the TIMESTAMP property in this AuditLogMessage instance
     */
    public long getTimestamp() throws ParseException {
        String timestampStr = this.getTimestampString();

        SimpleDateFormat sdf =
            new SimpleDateFormat(TextAuditLogReader.TIMESTAMP_FORMAT);
        // With the format "yyyy-MM-dd HH:mm:ss,SSS", "2004-08-16 18:24:15,800" parses to a time
        // with 800 ms.
        Date date = sdf.parse(timestampStr); //can throw ParseException
        return date.getTime();
    }
}
