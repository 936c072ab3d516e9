<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.ApplicationServiceProvider, com.dorrinia.workspace.multitenancy.TenantStorage, org.apache.commons.lang.StringEscapeUtils" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  A shared page as its guest sees it. Request attributes: itemId (the page), itemName, itemUrl (the share link).
--%><%
    String apiUrl = ApplicationServiceProvider.getInstance(TenantStorage.class).getTenantStartURL() + "/server/data";
    String itemName = StringEscapeUtils.escapeHtml((String) request.getAttribute("itemName"));
    String itemUrl = StringEscapeUtils.escapeHtml((String) request.getAttribute("itemUrl"));
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= itemName %> - <k:productName/></title>
<k:scriptWithHash path="/assets/workspace.js"/>
</head>
<body>
<p>Shared page: <a href="<%= itemUrl %>"><%= itemName %></a></p>
<div id="item">Loading...</div>
<script>showItem(document.getElementById('item'), '<%= apiUrl %>', <%= request.getAttribute("itemId") %>);</script>
</body>
</html>
