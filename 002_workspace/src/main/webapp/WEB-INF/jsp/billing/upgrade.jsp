<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Upgrade of the tenant's subscription (cloud, full administrators): options, a preview of the charge, then the upgrade
  with the previewed summary.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Upgrade</title>
<%@ include file="/WEB-INF/jspf/billingBackend.jspf" %>
</head>
<body>
<h1>Upgrade</h1>
<h2>Options</h2>
<pre id="options"></pre>
<form onsubmit="return call('PreviewChargeSummary', this, 'preview')">
  <p><label>Charge id <input name="chargeId"></label> <label>Quantity <input name="chargeQty" type="number" min="1"></label>
     <label>Operation <input name="operation"></label> <button type="submit">Preview</button></p>
</form>
<pre id="preview"></pre>
<form onsubmit="this.chargeSummary.value = replies.PreviewChargeSummary || ''; return call('ProcessChargeSummary', this, 'result')">
  <input type="hidden" name="chargeSummary">
  <p><button type="submit">Upgrade as previewed</button></p>
</form>
<pre id="result"></pre>
<p><a href="account">Account</a></p>
<script>call('GetUpgradeOptions', null, 'options');</script>
</body>
</html>
