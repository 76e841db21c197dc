<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<p>Hello, <%= request.getParameter("name") %>!</p>
</body></html>
