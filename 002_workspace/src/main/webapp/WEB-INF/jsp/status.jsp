<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Server state (GET /server/status/, where every page leads while the server is not initialized). The state comes
  from POST to the same URL and is asked again every 5 seconds until the server runs.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Server status</title>
</head>
<body>
<h1><k:productName/></h1>
<p id="status">Asking the server...</p>
<p><a href="/">Open</a></p>
<script>
var texts = {
  INITIALIZED: 'The server is running.',
  NOT_INITIALIZED: 'The server is not initialized yet.',
  BROKEN_CONFIG: 'The configuration file (workspace.cfg) could not be read; see the logs in the home directory.',
  STORE_NOT_AVAILABLE: 'The data store is not available; see the logs in the home directory.'
};
function check() {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', location.pathname);
  xhr.onload = function () {
    var status = JSON.parse(xhr.responseText).result.status;
    document.getElementById('status').textContent = status + ': ' + texts[status];
    if (status !== 'INITIALIZED') {
      setTimeout(check, 5000);
    }
  };
  xhr.send();
}
check();
</script>
</body>
</html>
