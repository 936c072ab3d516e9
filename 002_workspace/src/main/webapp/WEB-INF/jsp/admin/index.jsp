<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.app.ApplicationType" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Shell of the web administration (the JavaScript client is not part of this project).
--%><k:validateAuthorization type="<%= ApplicationType.ADMIN %>"/><%
    String apiUrl = "/admin/api/jsonrpc/";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> Administration</title>
<k:scriptWithHash path="/assets/workspace.js"/>
</head>
<body>
<h1><k:productName/> Administration</h1>
<p>Administrator role: <%= request.getSession(false).getAttribute("adminRole") %></p>
<%@ include file="/WEB-INF/jspf/sessionInfo.jspf" %>
</body>
</html>
