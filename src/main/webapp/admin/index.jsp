<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<html>
<head><title>Gateway Administration - Login</title></head>
<body>
<h1>Gateway Administration</h1>
<%
    List errorMsgs = (List) request.getAttribute("errorMsgs");
    if (errorMsgs != null) {
        for (int i = 0; i < errorMsgs.size(); i++) {
%>
<p class="error"><%= errorMsgs.get(i) %></p>
<%
        }
    }
%>
<form method="post" action="<%= request.getContextPath() %>/AdminServlet">
    <input type="hidden" name="action" value="login"/>
    User name: <input type="text" name="txtUserName"/><br/>
    Password: <input type="password" name="txtPassword"/><br/>
    <input type="submit" value="Login"/>
</form>
</body>
</html>
