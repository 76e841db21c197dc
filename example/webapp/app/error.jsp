<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<p>Sorry, page '<%= request.getAttribute("failedPid") %>' failed: <%= request.getAttribute("failure") %></p>
</body></html>
