<%@ page contentType="text/html; charset=UTF-8" %>
<%
    com.torretix.products.gateway.event.queue.QueueType queueType = com.torretix.products.gateway.event.queue.QueueType.REMOTE;
    String unblockAction = "unblockRemotequeues";
%>
<%@ include file="blockedQueues.jspf" %>
