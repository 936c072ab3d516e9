<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.ApplicationServiceProvider, com.dorrinia.workspace.multitenancy.TenantStorage" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Choice between the mobile client and the full application; the full one is kept by cookie FORCE_FULL_APPLICATION,
  which the mobile check honours.
--%><%
    String start = ApplicationServiceProvider.getInstance(TenantStorage.class).getTenantStartURL();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><k:productName/></title>
</head>
<body>
<h1><k:productName/></h1>
<p><a href="<%= start %>/mobile/" onclick="document.cookie = 'FORCE_FULL_APPLICATION=; path=/; max-age=0'">Mobile version</a></p>
<p><a href="<%= start %>/" onclick="document.cookie = 'FORCE_FULL_APPLICATION=true; path=/'">Full version</a></p>
</body>
</html>
