<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torretix.products.gateway.event.GatewayEvent,com.torretix.products.gateway.event.queue.*" %>
<html>
<head><title>Purge Events</title></head>
<body>
<h1>Purge Events</h1>
<form method="post" action="<%= request.getContextPath() %>/AdminServlet">
<input type="hidden" name="action" value="purgeEvent"/>
<table border="1">
    <tr><th>Purge</th><th>Keep shadow</th><th>EventId</th><th>Name</th><th>User</th><th>State</th><th>Queue</th></tr>
<%
    QueueType[] types = QueueType.values();
    for (int t = 0; t < types.length; t++) {
        List queues = QueueManager.getInstance().getQueues(types[t], null);
        for (int q = 0; q < queues.size(); q++) {
            EventQueue queue = (EventQueue) queues.get(q);
            List events = queue.getEvents();
            for (int i = 0; i < events.size(); i++) {
                GatewayEvent event = (GatewayEvent) events.get(i);
%>
    <tr><td><input type="checkbox" name="eventID" value="<%= event.getId() %>"/></td>
        <td><input type="checkbox" name="deleteshadow" value="<%= event.getId() %>"/></td>
        <td><%= event.getId() %></td><td><%= event.getName() %></td><td><%= event.getEventTriggeredByUser() %></td>
        <td><%= event.getState().getName() %></td><td><%= types[t].getName() %> [<%= queue.getName() %>] <%= queue.getState().getName() %></td></tr>
<%
            }
        }
    }
%>
</table>
<input type="submit" name="btnGetEvents" value="Refresh"/>
<input type="submit" name="btnPurgeEvents" value="Purge"/>
</form>
<p><a href="<%= request.getContextPath() %>/admin/main.jsp">Main page</a></p>
</body>
</html>
