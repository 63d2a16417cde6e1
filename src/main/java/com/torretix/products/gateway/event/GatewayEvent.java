/*
 * Carries one event through its life: the parameters taken from a request, its id, its state and
 * its local or remote queue type. Each state change through setState or setStateForce saves the
 * event through the EventManager's persistance listener. writeEventParametersToString and
 * readEventParametersFromString turn the event into the URL-encoded text that is stored and sent
 * between sites. For remote processing the event also collects one response state per answering
 * site, which isAllRemoteResponsesReceived and validateResponse judge.
 */
package com.torretix.products.gateway.event;

import com.torretix.products.gateway.event.persistance.PersistanceListener;
import com.torretix.products.gateway.event.queue.QueueType;
import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * An event received by the gateway: its id, state, the queue type it is held in and its
 * parameters (EventName, EventTriggeredByUser, TargetSiteIds, ShadowDir, SourceSiteId, ...).
 */
public class GatewayEvent {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(GatewayEvent.class);

    private Uuid id;
    /**
     * CREATED has no side, so the side check in setState never refuses it.
     */
    private EventState state = EventState.CREATED;
    /**
     * This stays null until it is set, and while it is null setState lets any state through.
     */
    private QueueType queueType;
    /**
     * Insertion order is kept, so the encoded string lists parameters in the order they were
     * added.
     */
    private LinkedHashMap parameters = new LinkedHashMap();
    /** site id -> state of the remote processing response received from that site */
    private HashMap remoteResponses = new HashMap();

    /**
     * An empty event, to be filled by readEventParametersFromString.
     */
    public GatewayEvent() {
    }

    /**
     * A new event with a new id from the request parameters (values String[] or String).
     */
    public GatewayEvent(Map requestParameters) {
        // Only this constructor makes an id. An event built with the no-argument one has a null id
        // until a string with EventId is read into it, and until then equals never matches it and
        // hashCode is 0.
        id = new Uuid();
        Iterator entries = requestParameters.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            Object value = entry.getValue();
            if (value instanceof String[]) {
                // Only the first value of a multi-valued request parameter is kept, so {"a","b"}
                // gives "a", and an empty array becomes the empty string.
                value = ((String[])value).length > 0 ? ((String[])value)[0] : "";
            }
            parameters.put(entry.getKey(), value);
        }
    }

    public Uuid getId() {
        return id;
    }

    public String getName() {
        return getParameter("EventName");
    }

    public String getParameter(String name) {
        return (String)parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String getEventTriggeredByUser() {
        return getParameter("EventTriggeredByUser");
    }

    public String getShadowDir() {
        return getParameter("ShadowDir");
    }

    public String getAdditionalResponseInfo() {
        return getParameter("AdditionalResponseInfo");
    }

    /**
     * @return the site ids of parameter TargetSiteIds (comma separated), empty when there are none
     */
    public List getTargetSiteIds() {
        List siteIds = new ArrayList();
        String ids = getParameter("TargetSiteIds");
        // A missing parameter reads as no sites. "s1, s2" gives [s1, s2], and ",," gives an empty
        // list because the tokenizer skips empty tokens.
        StringTokenizer tokens = new StringTokenizer(ids == null ? "" : ids, ",");
        while (tokens.hasMoreTokens()) {
            siteIds.add(tokens.nextToken().trim());
        }
        return siteIds;
    }

    public QueueType getQueueType() {
        return queueType;
    }

    public void setQueueType(QueueType queueType) {
        this.queueType = queueType;
    }

    public EventState getState() {
        return state;
    }

    /**
     * Changes the state; a state of the other side than the event's queue type is refused.
     */
    public void setState(EventState newState) throws IllegalStateTransitionException {
        // The check applies only when both sides are known, so CREATED always passes and so does
        // any state while queueType is null. For example, REMOTE_PROCESSING on a LOCAL event is
        // refused, and the state stays unchanged.
        if (newState.getSide() != null && queueType != null && newState.getSide() != queueType) {
            throw new IllegalStateTransitionException("State " + newState.getName() + " is not allowed for event " +
                                                      toDisplayString() + " of queue type " + queueType.getName());
        }
        setStateForce(newState);
    }

    /**
     * Changes the state without checking it; the event is saved through the persistance listener.
     */
    public void setStateForce(EventState newState) {
        // The state is set before saving so the stored row carries the new state. The listener
        // only logs save failures, so the in-memory state changes regardless.
        state = newState;
        PersistanceListener listener = EventManager.getInstance().getPersistanceListener();
        if (listener != null) {
            listener.saveEvent(this);
        }
    }

    /**
     * A second response from the same site replaces the first.
     */
    public synchronized void registerRemoteProcessingResponse(String siteId, EventState responseState) {
        remoteResponses.put(siteId, responseState);
    }

    public synchronized void clearRemoteProcessingResponses() {
        remoteResponses.clear();
    }

    /**
     * @return whether every target site of the event has answered
     */
    public synchronized boolean isAllRemoteResponsesReceived() {
        List targets = getTargetSiteIds();
        // An event with no target sites never counts as fully answered. Responses from sites
        // outside the target list don't count here, but validateResponse still judges them.
        return !targets.isEmpty() && remoteResponses.keySet().containsAll(targets);
    }

    /**
     * @return whether every response received reports successful remote processing
     */
    public synchronized boolean validateResponse() {
        // Only the responses received so far are judged, so with none received this returns true.
        Iterator states = remoteResponses.values().iterator();
        while (states.hasNext()) {
            if (states.next() != EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return id, state, queue type and all parameters as URL-encoded key=value pairs joined by &amp;
     */
    public String writeEventParametersToString() {
        StringBuffer sb = new StringBuffer();
        // String.valueOf writes a null id as the text null instead of failing.
        appendPair(sb, "EventId", String.valueOf(id));
        appendPair(sb, "EventState", state.getName());
        // QueueType is written only when it is set, so reading the string back leaves queueType
        // null as well.
        if (queueType != null) {
            appendPair(sb, "QueueType", queueType.getName());
        }
        Iterator entries = parameters.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            appendPair(sb, (String)entry.getKey(), (String)entry.getValue());
        }
        return sb.toString();
    }

    private void appendPair(StringBuffer sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        try {
            // URL encoding keeps any & or = inside a key or value from breaking the split on read,
            // so the value x&y is written as x%26y. A null value is written as empty and reads
            // back as "" rather than null.
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Reads what writeEventParametersToString wrote into this event.
     */
    public void readEventParametersFromString(String eventString) {
        // Each pair splits at its first =, and a pair without = becomes a key with an empty value.
        // The three reserved keys fill the fields and every other key goes into the parameters,
        // overwriting an existing entry of that name, so reading into a filled event merges into
        // it.
        StringTokenizer pairs = new StringTokenizer(eventString, "&");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            int index = pair.indexOf("=");
            try {
                String key = URLDecoder.decode(index > -1 ? pair.substring(0, index) : pair, "UTF-8");
                String value = index > -1 ? URLDecoder.decode(pair.substring(index + 1), "UTF-8") : "";
                if ("EventId".equals(key)) {
                    id = Uuid.fromString(value);
                }
                else if ("EventState".equals(key)) {
                    // An unknown state name makes valueOf throw IllegalArgumentException, and the
                    // pairs read before it stay applied.
                    state = EventState.valueOf(value);
                }
                else if ("QueueType".equals(key)) {
                    queueType = QueueType.valueOf(value);
                }
                else {
                    parameters.put(key, value);
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        debugLogger.debug("Event read from string: " + toDisplayString());
    }

    /**
     * Identity rests on the id alone, so an event without an id is not equal to any event, itself
     * included.
     */
    public boolean equals(Object obj) {
        return obj instanceof GatewayEvent && id != null && id.equals(((GatewayEvent)obj).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return "GatewayEvent[EventId=" + id + ", State=" + state.getName() + ", QueueType=" +
               (queueType == null ? null : queueType.getName()) + ", Parameters=" + parameters + "]";
    }

    public String toDisplayString() {
        return "[EventId=" + id + ", EventName=" + getName() + ", EventTriggeredByUser=" + getEventTriggeredByUser() + "]";
    }
}
