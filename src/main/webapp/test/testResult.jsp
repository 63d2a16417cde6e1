<%@ page contentType="text/html; charset=UTF-8" %>
<%!
    /** the request attribute, else the request parameter of that name */
    private String value(HttpServletRequest request, String name) {
        Object value = request.getAttribute(name);
        return value != null ? value.toString() : request.getParameter(name);
    }
%>
<html>
<head><title>Gateway Test Result</title></head>
<body>
<h1>Gateway Test Result</h1>
<% if (value(request, "reply") != null) { %>
<p>Component: <%= value(request, "testComponent") %></p>
<p>Site: <%= value(request, "senderSiteId") == null ? "local" : value(request, "senderSiteId") %></p>
<p>Reply: <%= value(request, "reply") %></p>
<% } else { %>
<p>Event <%= request.getParameter("EventName") %> received.</p>
<% } %>
</body>
</html>
