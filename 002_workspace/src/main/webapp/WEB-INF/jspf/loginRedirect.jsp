<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.dorrinia.workspace.app.ApplicationType, com.dorrinia.workspace.app.ClientType, java.net.URLEncoder" %><%--
  Included by the mobileCheck tag (attributes redirectURI and loadWithHash) and by the validateAuthorization tag
  (attribute t: the tenant) in place of the page. The response is already committed, so the redirect is done by script.
--%><%
    String target = (String) request.getAttribute("redirectURI");
    if (target == null) {
        // the login page of the application whose page was requested (the servlet path is that page's JSP)
        String jsp = request.getServletPath();
        if (jsp.startsWith("/WEB-INF/jsp/admin/")) {
            target = ApplicationType.ADMIN.getLoginURI(ClientType.PC);
        } else if (jsp.startsWith("/WEB-INF/jsp/mobile/")) {
            target = ApplicationType.CLIENT.getLoginURI(ClientType.MOBILE);
        } else {
            target = ApplicationType.CLIENT.getLoginURI(ClientType.PC);
        }
        String t = (String) request.getAttribute("t");
        if (t != null) {
            target += "?t=" + URLEncoder.encode(t, "UTF-8");
        }
    }
    boolean withHash = "true".equals(request.getAttribute("loadWithHash"));
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Redirecting</title>
<script>location.replace('<%= target %>'<%= withHash ? " + location.hash" : "" %>);</script>
</head>
<body><a href="<%= target %>">Continue</a></body>
</html>
