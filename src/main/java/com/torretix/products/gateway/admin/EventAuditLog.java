package com.torretix.products.gateway.admin;

import com.torretix.products.gateway.util.LoggerUtil;

import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Log messages of a single event, keyed by their position.
 */
public class EventAuditLog extends TreeMap {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(EventAuditLog.class);

    /**
     * Exchange sort on the Integer keys 0..size()-1 into ascending timestamp order. Missing keys
     * are skipped, and only keys in that range take part. It makes O(n^2) comparisons, each
     * parsing two timestamps.
     */
    public void sort() {
        AuditLogMessage currentAlm = null, nextAlm = null;
        Integer currentKey = null,
                nextKey = null;

        for (int i = 0; i < this.size(); i++) {
            for (int j = 0; j < i; j++) {
                nextKey = new Integer(j);
                currentKey = new Integer(i);

                nextAlm = (AuditLogMessage)this.get(nextKey);
                currentAlm = (AuditLogMessage)this.get(currentKey);

                if (nextAlm == null || currentAlm == null) {
                    continue;
                }

                // The later key holds the earlier time, so the pair is swapped to move the earlier
                // message to the lower key.
                if (currentAlm.hasSmallerTimestampThan(nextAlm)) {
                    //swap elements between nextKey and currentKey
                    //put element in current index at nextKey index
                    //put element in nextKey index at current index
                    this.put(nextKey, currentAlm);
                    this.put(currentKey, nextAlm);
                }
            }
        }
    }
}
