<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.torretix.products.gateway.config.*" %>
<html>
<head><title>Configured Events</title></head>
<body>
<h1>Configured Events</h1>
<table border="1">
    <tr><th>Name</th><th>Synchronous</th><th>Processing locations</th></tr>
<%
    Iterator events = GatewayConfig.getInstance().getEventConfig().getEvents().iterator();
    while (events.hasNext()) {
        CfgEvent cfgEvent = (CfgEvent) events.next();
%>
    <tr><td><%= cfgEvent.getName() %></td><td><%= cfgEvent.isSynchronous() %></td><td><%= cfgEvent.getProcessingLocations() %></td></tr>
<%
    }
%>
</table>
<p><a href="<%= request.getContextPath() %>/admin/main.jsp">Main page</a></p>
</body>
</html>
