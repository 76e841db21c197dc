<%@ page contentType="text/html; charset=UTF-8" %><p>This text is dropped.</p>
<% if (true) throw new IllegalStateException("the broken page always fails"); %>
