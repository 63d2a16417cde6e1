/*
 * Builds the plain-text WAIT reply telling a caller that a synchronous event's result is not ready
 * yet.
 */
package com.torretix.products.gateway.event.receiver;

public class EventTransferProtocol {

	public static String getWaitResponseString(String eventId, String eventName) {
		StringBuffer sb = new StringBuffer();
		sb.append("WAIT \"EventId=").append(eventId).append("\" \"EventName=").append(eventName).append("\"");
		return sb.toString();
	}
}
