<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.ApplicationServiceProvider, com.dorrinia.workspace.app.ApplicationType, com.dorrinia.workspace.multitenancy.TenantStorage" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Print view of the item in request attribute itemId (a Long, from /print/<id>), loaded through the client API.
--%><k:validateAuthorization type="<%= ApplicationType.CLIENT %>"/><%
    String apiUrl = ApplicationServiceProvider.getInstance(TenantStorage.class).getTenantStartURL() + "/server/data";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Print</title>
<k:scriptWithHash path="/assets/workspace.js"/>
</head>
<body>
<div id="item">Loading...</div>
<script>showItem(document.getElementById('item'), '<%= apiUrl %>', <%= request.getAttribute("itemId") %>);</script>
</body>
</html>
