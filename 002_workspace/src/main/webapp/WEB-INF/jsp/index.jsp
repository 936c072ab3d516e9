<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.app.ApplicationType" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Shell of the web client (the JavaScript client is not part of this project).
--%><k:mobileCheck/><k:validateAuthorization type="<%= ApplicationType.CLIENT %>"/><%
    String apiUrl = "/server/data";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/></title>
<k:scriptWithHash path="/assets/workspace.js"/>
</head>
<body>
<h1><k:productName/></h1>
<%@ include file="/WEB-INF/jspf/sessionInfo.jspf" %>
</body>
</html>
