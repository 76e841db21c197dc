<%@ page contentType="text/html; charset=UTF-8" %><html><body>
<p>Before the file.</p>
<jsp:include page="/app/footer.html" flush="false"/>
<p>After the file.</p>
</body></html>
