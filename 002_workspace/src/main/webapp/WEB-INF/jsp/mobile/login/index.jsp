<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  The mobile login page; on a phone or tablet it is also the password page of a shared page (with shareKey).
--%><%
    String loginAction = "/server/login";
    boolean mobile = true;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><k:productName/> - Sign in</title>
</head>
<body>
<h1><k:productName/></h1>
<% if (request.getParameter("shareKey") != null) { %>
<%@ include file="/WEB-INF/jspf/shareLoginForm.jspf" %>
<% } else { %>
<%@ include file="/WEB-INF/jspf/loginForm.jspf" %>
<% } %>
</body>
</html>
