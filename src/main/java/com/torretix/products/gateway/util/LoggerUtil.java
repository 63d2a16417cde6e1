package com.torretix.products.gateway.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Hands out the gateway's loggers. Each kind of log has its own logger tree in
 * config/log4j.xml: gateway.startup, gateway.shutdown, gateway.debug and gateway.audit.
 */
public class LoggerUtil {
    public static Logger getStartupLogger(Class cls) {
        return Logger.getLogger("gateway.startup." + cls.getName());
    }

    public static Logger getShutdownLogger(Class cls) {
        return Logger.getLogger("gateway.shutdown." + cls.getName());
    }

    public static Logger getDebugLogger(Class cls) {
        return Logger.getLogger("gateway.debug." + cls.getName());
    }

    public static Logger getAuditLogger(Class cls) {
        // cls is ignored. All audit lines go to the single logger "gateway.audit".
        return Logger.getLogger("gateway.audit");
    }

    /**
     * Writes one audit line; the event id goes to the MDC key EVENTID, which the audit
     * appender's pattern puts first: EVENTID TIMESTAMP LEVEL [LOGGER] DETAILS.
     */
    public static void audit(Logger logger, String eventId, Level level, String message) {
        // The MDC is per thread. Removing the id in finally keeps it out of later lines that this
        // thread logs.
        MDC.put("EVENTID", eventId);
        try {
            logger.log(level, message);
        }
        finally {
            MDC.remove("EVENTID");
        }
    }
}
