<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%--
  Where the billing service's payment form returns (cloud); parameter success=true when the card was accepted.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Payment method</title>
</head>
<body>
<p><%= "true".equals(request.getParameter("success")) ? "The payment method was saved." : "The payment method was not saved." %></p>
</body>
</html>
