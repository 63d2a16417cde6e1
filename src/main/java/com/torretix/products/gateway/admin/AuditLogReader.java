package com.torretix.products.gateway.admin;

import java.io.File;

/**
 * Define the interface that an audit log reader should implement so that we can use
 * another implementation of this interface as per our need
 */
public interface AuditLogReader {
    /**
     * Key names only; where they are stored is not defined here.
     */
    public static final String AUDIT_LOG_READER_KEY = "AuditLogReader";
    public static final String LOG_MSG_FORMAT_TOKENS_KEY = "LogMsgFormatTokensMap";

    /**
     * This method is called to read the audit log and store its content in memory.
     */
    public void read(File auditlogFile);
}
