<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<p>Before the page.</p>
<% pageContext.include("?pid=hello&name=" + request.getParameter("name")); %>
<p>After the page.</p>
</body></html>
