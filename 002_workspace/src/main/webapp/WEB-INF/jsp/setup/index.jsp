<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.dorrinia.workspace.ApplicationServiceProvider, com.dorrinia.workspace.app.ApplicationType,
    com.dorrinia.workspace.login.LoginStrategy, org.apache.commons.lang.StringEscapeUtils" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  First-run wizard (setup mode): posts Registration.initialConfig, which writes workspace.cfg and starts the server.
--%><%
  // Opens the INIT session and sets its CSRF token cookie (setup's login strategy ignores credentials).
  ApplicationServiceProvider.getInstance(LoginStrategy.class).login(null, null, ApplicationType.INIT, false);
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Setup</title>
<k:scriptWithHash path="/assets/workspace.js"/>
</head>
<body>
<h1><k:productName/> <k:productVersion/> - Setup</h1>
<% if (request.getParameter("redirected") != null) { %><p>The server is not configured yet.</p><% } %>
<form id="setup">
  <h2>Administrator</h2>
  <p><label>Login name <input name="adminLoginName" required></label></p>
  <p><label>Full name <input name="adminFullName" required></label></p>
  <p><label>Email <input type="email" name="adminEmail"></label></p>
  <p><label>Password <input type="password" name="adminPassword" required></label></p>
  <h2>Store</h2>
  <p><label>Data directory <input name="storePath" size="60" required
      value="<%= StringEscapeUtils.escapeHtml(ApplicationServiceProvider.getConfiguration().getProperty("Properties", "DataDir")) %>"></label></p>
  <p><button type="submit">Configure</button></p>
  <p id="message"></p>
</form>
<script>
document.getElementById('setup').onsubmit = function () {
  var form = this, button = form.querySelector('button'), params = {};
  ['adminLoginName', 'adminFullName', 'adminEmail', 'adminPassword', 'storePath'].forEach(function (name) {
    params[name] = form.elements[name].value;
  });
  button.disabled = true;
  document.getElementById('message').textContent = 'Configuring...';
  rpc('/setup/api/jsonrpc/', 'Registration.initialConfig', params, function (error) {
    if (error) {
      button.disabled = false;
      document.getElementById('message').textContent = errorText(error);
    } else {
      location.href = '/admin/';
    }
  });
  return false;
};
</script>
</body>
</html>
