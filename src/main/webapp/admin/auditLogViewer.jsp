<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.torretix.products.gateway.admin.*" %>
<%
    TextAuditLogReader reader = (TextAuditLogReader) application.getAttribute(AuditLogReader.AUDIT_LOG_READER_KEY);
    NumberKeyedHashMap tokens = (NumberKeyedHashMap) application.getAttribute(AuditLogReader.LOG_MSG_FORMAT_TOKENS_KEY);
    String sort = request.getParameter("sort");
    if ("asc".equals(sort)) {
        reader.sort(TextAuditLogReader.SORT_ASC);
    } else if ("desc".equals(sort)) {
        reader.sort(TextAuditLogReader.SORT_DESC);
    }
    String view = request.getParameter("view");
    if ("expanded".equals(view)) {
        reader.setViewMode(TextAuditLogReader.VIEW_EXPANDED);
    } else if ("collapsed".equals(view)) {
        reader.setViewMode(TextAuditLogReader.VIEW_COLLAPSED);
    }
    boolean expanded = reader.getViewMode() == TextAuditLogReader.VIEW_EXPANDED;
    boolean descending = reader.getCurrentSortOrder() == TextAuditLogReader.SORT_DESC;
    String viewerUrl = request.getContextPath() + "/admin/auditLogViewer.jsp";
%>
<html>
<head><title>Audit Log</title></head>
<body>
<h1>Audit Log</h1>
<p>Order: <%= descending ? "newest event first" : "oldest event first" %>
    (<a href="<%= viewerUrl %>?sort=<%= descending ? "asc" : "desc" %>">reverse</a>) |
    View: <%= expanded ? "expanded" : "collapsed" %>
    (<a href="<%= viewerUrl %>?view=<%= expanded ? "collapsed" : "expanded" %>"><%= expanded ? "collapse" : "expand" %></a>)</p>
<table border="1">
    <tr>
<%
    String[] keys = new String[tokens.size()];
    for (int i = 0; i < keys.length; i++) {
        keys[i] = AuditLogMessage.removeCharFromString((String) tokens.get(i), "[", true, false);
        keys[i] = AuditLogMessage.removeCharFromString(keys[i], "]", false, true);
%>
        <th><%= keys[i] %></th>
<%
    }
%>
    </tr>
<%
    for (int e = 0; e < TextAuditLogReader.logMsgKeysList.size(); e++) {
        EventAuditLog eventAuditLog = (EventAuditLog) reader.get(TextAuditLogReader.logMsgKeysList.get(e));
        Iterator messages = eventAuditLog.values().iterator();
        while (messages.hasNext()) {
            AuditLogMessage alm = (AuditLogMessage) messages.next();
%>
    <tr>
<%
            for (int i = 0; i < keys.length; i++) {
%>
        <td><%= alm.getValue(keys[i]) %></td>
<%
            }
%>
    </tr>
<%
            if (!expanded) {
                break;
            }
        }
    }
%>
</table>
<p><a href="<%= request.getContextPath() %>/admin/main.jsp">Main page</a></p>
</body>
</html>
