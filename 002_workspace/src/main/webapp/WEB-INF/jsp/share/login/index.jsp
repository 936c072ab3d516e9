<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%@ taglib prefix="k" uri="/workspace-tags" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Shared page</title>
</head>
<body>
<h1><k:productName/></h1>
<%@ include file="/WEB-INF/jspf/shareLoginForm.jspf" %>
</body>
</html>
