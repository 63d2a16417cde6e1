/*
 * Unit tests of GatewayEvent that need no running site: the state check in setState versus
 * setStateForce, the round trip through the event string, and the tracking of answers from each
 * target site. Each test builds its event with the event helper, which sets the name AsyncRemote,
 * the user "user", the given comma-separated targets and the LOCAL queue type.
 */
package com.torretix.products.gateway.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torretix.products.gateway.event.queue.QueueType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GatewayEventTest {

    private static GatewayEvent event(String targetSiteIds) {
        // Values are String arrays, in the same form as a servlet request's parameter map.
        Map parameters = new HashMap();
        parameters.put("EventName", new String[] {"AsyncRemote"});
        parameters.put("EventTriggeredByUser", new String[] {"user"});
        parameters.put("TargetSiteIds", new String[] {targetSiteIds});
        GatewayEvent event = new GatewayEvent(parameters);
        event.setQueueType(QueueType.LOCAL);
        return event;
    }

    @Test
    public void setStateRefusesStateOfOtherSide() throws Exception {
        GatewayEvent event = event("B");
        event.setState(EventState.SENDING_TO_REMOTE);
        try {
            // For a LOCAL-queue event, a remote-side state is expected to throw and leave the
            // state unchanged.
            event.setState(EventState.REMOTE_PROCESSING);
            fail("a remote state was accepted for a local event");
        }
        catch (IllegalStateTransitionException expected) {
            assertEquals(EventState.SENDING_TO_REMOTE, event.getState());
        }
        event.setState(EventState.CREATED);
        // setStateForce skips the check that setState applies.
        event.setStateForce(EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED);
        assertEquals(EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED, event.getState());
    }

    @Test
    public void eventStringRoundTripKeepsIdStateQueueTypeAndParameters() throws Exception {
        GatewayEvent event = event("B,C");
        event.setState(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR);
        // The value contains &, =, a newline and an escape sequence, to check that it comes back
        // literally.
        event.setParameter("Note", "a&b=c\nd %2F");

        GatewayEvent read = new GatewayEvent();
        read.readEventParametersFromString(event.writeEventParametersToString());
        assertEquals(event, read);
        assertEquals(EventState.LOCAL_TO_REMOTE_COMMUNICATION_ERROR, read.getState());
        assertEquals(QueueType.LOCAL, read.getQueueType());
        assertEquals("a&b=c\nd %2F", read.getParameter("Note"));
        assertEquals("user", read.getEventTriggeredByUser());
        // The string "B,C" is expected back as the list B, C.
        assertEquals(Arrays.asList(new String[] {"B", "C"}), read.getTargetSiteIds());
    }

    @Test
    public void responsesCompleteWhenEveryTargetAnsweredAndValidWhenAllSucceeded() {
        GatewayEvent event = event("B,C");
        event.registerRemoteProcessingResponse("B", EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED);
        assertFalse(event.isAllRemoteResponsesReceived());
        // Complete once both targets have answered, but not valid while C's answer is an error.
        event.registerRemoteProcessingResponse("C", EventState.REMOTE_PROCESSING_ERROR_RESPONSE_RECEIVED);
        assertTrue(event.isAllRemoteResponsesReceived());
        assertFalse(event.validateResponse());
        // Registering C again replaces its earlier answer, so now all answers are successes.
        event.registerRemoteProcessingResponse("C", EventState.REMOTE_PROCESSING_RESPONSE_RECEIVED);
        assertTrue(event.validateResponse());
    }
}
