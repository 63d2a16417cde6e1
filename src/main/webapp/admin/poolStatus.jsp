<%@ page contentType="text/html; charset=UTF-8" import="com.torretix.products.gateway.event.EventManager,com.torretix.products.gateway.event.process.EventProcessorPool" %>
<html>
<head><title>Processor Pools</title></head>
<body>
<h1>Processor Pools</h1>
<form method="post" action="<%= request.getContextPath() %>/AdminServlet">
<input type="hidden" name="action" value="unlockPools"/>
<table border="1">
    <tr><th></th><th>Pool</th><th>Size</th><th>Running processors</th><th>Creation locked</th></tr>
<%
    EventProcessorPool[] pools = {EventManager.getInstance().getAsyncEventProcessorPool(), EventManager.getInstance().getSyncEventProcessorPool()};
    for (int i = 0; i < pools.length; i++) {
%>
    <tr><td><input type="checkbox" name="poolName" value="<%= pools[i].getName() %>"/></td><td><%= pools[i].getName() %></td><td><%= pools[i].getSize() %></td>
        <td><%= pools[i].getRunningProcessorCount() %></td><td><%= pools[i].isResourceCreationLocked() %></td></tr>
<%
    }
%>
</table>
<input type="submit" value="Unlock"/>
</form>
<p><a href="<%= request.getContextPath() %>/admin/main.jsp">Main page</a></p>
</body>
</html>
