package com.torretix.products.gateway.event.receiver;

public class EventTransferProtocol {

	public static String getWaitResponseString(String eventId, String eventName) {
		StringBuffer sb = new StringBuffer();
		sb.append("WAIT").append(" ").append("\"").append("EventId").append("=").append(eventId).append("\"").append
				(" ").append("\"").append("EventName").append("=").append(eventName).append("\"");
		return sb.toString();
	}
}
