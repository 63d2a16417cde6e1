/*
 * Builds a merged audit log file by copying the local audit log over the merged file and then
 * appending a given remote log file to it, with both local paths taken from GatewayConfig. merge
 * runs the two steps in that order. The two remote-fetch methods only log a warning and return an
 * empty string.
 */
package com.torretix.products.gateway.admin;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.util.FileUtil;
import com.torretix.products.gateway.util.LoggerUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Merges the remotely stored audit logs with the locally stored audit log
 * into a single merged audit log file.
 */
public class AuditLogMerger {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(AuditLogMerger.class);

    public String getRemoteAuditLog() {
        // Not implemented
        debugLogger.warn("This functionality is not working.");
        return "";
    }

    private String ftpGetRemoteAuditLog(String hostName) {
        // Not implemented
        debugLogger.warn("This functionality is not working.");
        return "";
    }

    /**
     * Any exception from either step is logged and swallowed, so callers get no signal of failure.
     * If the copy throws, the append is skipped.
     */
    public void merge(String remoteLogFile) {
        debugLogger.debug("Merging local and remote audit log Started");

        try {
            copyLocalAuditLogToMergedAuditLogFile();
            appendRemoteAuditLogToMergedAuditLogFile(remoteLogFile);
        }
        catch (Exception e) {
            debugLogger.error("Exception while merging the local and remote audit logs", e);
        }

        debugLogger.debug("Merging local and remote audit log Finished");
    }

    public void copyLocalAuditLogToMergedAuditLogFile() throws IOException {
        debugLogger.info("Copying local audit log into merged audit log file Started");

        GatewayConfig gatewayConfig = GatewayConfig.getInstance();
        String mergedAuditLogFilePath = gatewayConfig.getMergedAuditLogFilePath();
        String localAuditLogFile = gatewayConfig.getLocalAuditLogFilePath();
        debugLogger.debug("localAuditLogFilePath[" + localAuditLogFile + "] mergedAuditLogFilePath[" +
                          mergedAuditLogFilePath + "]");
        // Passing false here and true in appendRemoteAuditLogToMergedAuditLogFile is what makes
        // the local log start the merged file and the remote log follow it.
        FileUtil.copyTextFile(localAuditLogFile, mergedAuditLogFilePath, false);

        debugLogger.info("Copying local audit log into merged audit log file Finished");
    }

    /**
     * This can be called on its own, but then it appends to whatever the merged file already
     * holds. merge runs the copy first so the result starts with the local log.
     */
    public void appendRemoteAuditLogToMergedAuditLogFile(String remoteLogFile) throws IOException {
        debugLogger.debug("Appending remote audit log to merged audit log file Started");

        String mergedAuditLogFilePath = GatewayConfig.getInstance().getMergedAuditLogFilePath();
        FileUtil.copyTextFile(remoteLogFile, mergedAuditLogFilePath, true);

        debugLogger.debug("Appending remote audit log to merged audit log file Finished");
    }
}
