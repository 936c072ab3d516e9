<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="k" uri="/workspace-tags" %><%
    String loginAction = "/admin/api/login";
    boolean mobile = false;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> Administration - Sign in</title>
</head>
<body>
<h1><k:productName/> Administration</h1>
<%@ include file="/WEB-INF/jspf/loginForm.jspf" %>
</body>
</html>
