<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Gateway Error</title></head>
<body>
<h1>Gateway Error</h1>
<p>Error code: <%= request.getAttribute("errorCode") %></p>
<pre><%= request.getAttribute("errorMsg") %></pre>
</body>
</html>
