<%@ page contentType="text/html; charset=UTF-8" %>
<% String base = request.getContextPath(); %>
<html>
<head><title>Gateway Administration</title></head>
<body>
<h1>Gateway Administration</h1>
<ul>
    <li><a href="<%= base %>/AdminServlet?action=reloadConfiguration">Reload configuration and show configured events</a></li>
    <li><a href="<%= base %>/AdminServlet?action=reloadAuditLog">Reload and view the audit log</a></li>
    <li><a href="<%= base %>/AdminServlet?action=getAuditLog">Copy the audit log to the shadow dir</a></li>
    <li><a href="<%= base %>/admin/blockedLocalUsers.jsp">Blocked local queues</a></li>
    <li><a href="<%= base %>/admin/blockedRemoteUsers.jsp">Blocked remote queues</a></li>
    <li><a href="<%= base %>/admin/poolStatus.jsp">Processor pools</a></li>
    <li><a href="<%= base %>/AdminServlet?action=purgeEvent&amp;btnGetEvents=1">Purge events</a></li>
    <li><a href="<%= base %>/LocalEventReceiverServlet?action=testLocalReceiver">Test the local event receiver</a></li>
</ul>
<form method="get" action="<%= base %>/LocalEventReceiverServlet">
    <input type="hidden" name="action" value="testRemoteReceiver"/>
    Test the remote event receiver of site <input type="text" name="targetSiteId"/>
    <input type="submit" value="Test"/>
</form>
</body>
</html>
