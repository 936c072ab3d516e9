<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%@ taglib prefix="k" uri="/workspace-tags" %><%--
  Subscription account of the tenant (cloud, full administrators; BillingServlet checks both).
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><k:productName/> - Account</title>
<%@ include file="/WEB-INF/jspf/billingBackend.jspf" %>
</head>
<body>
<h1>Account</h1>
<h2>Licence</h2>
<pre id="license"></pre>
<h2>Summary</h2>
<pre id="summary"></pre>
<p><a href="backend?type=GetLastPdf">Last invoice (PDF)</a> | <a href="upgrade">Upgrade</a></p>

<h2>Contact</h2>
<form onsubmit="return call('UpdateContact', this, 'contact')">
  <p><label>First name <input name="firstName"></label> <label>Last name <input name="lastName"></label></p>
  <p><label>Address <input name="address"></label> <label>City <input name="city"></label>
     <label>Postal code <input name="postalCode"></label></p>
  <p><label>State <input name="state"></label> <label>Country <input name="country"></label></p>
  <p><label>Email <input name="workEmail"></label> <label>Phone <input name="workPhone"></label></p>
  <p><button type="submit">Save contact</button></p>
</form>
<pre id="contact"></pre>

<h2>Payment methods</h2>
<pre id="methods"></pre>
<form>
  <p><label>Payment method id <input name="pmId"></label>
    <button type="button" onclick="call('ChangeDefaultPaymentMethod', this.form, 'method')">Make default</button>
    <button type="button" onclick="call('RemovePaymentMethod', this.form, 'method')">Remove</button></p>
</form>
<pre id="method"></pre>
<form onsubmit="return call('GetExistingIframeSrc', this, 'iframe')">
  <p><label><input type="checkbox" name="retainValues" value="true"> Keep entered values</label>
    <button type="submit">New payment method</button></p>
</form>
<pre id="iframe"></pre>
<script>
call('GetLicense', null, 'license');
call('GetCompleteSummary', null, 'summary');
call('GetPaymentMethodSummary', null, 'methods');
</script>
</body>
</html>
