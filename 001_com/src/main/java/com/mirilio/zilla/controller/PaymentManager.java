package com.mirilio.zilla.controller;

import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.QueryResult;
import com.mirilio.api.object.Account;
import com.mirilio.zilla.model.ResponseAction;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * Payment methods of an account: the hosted credit card page that adds one, choosing the default
 * and removing one.
 */
public class PaymentManager {
	private ZManager zm;

	public PaymentManager(ZManager zm) {
		this.zm = zm;
	}

	/**
	 * Source URL of the hosted credit card page (page z_ccpageid of tenant z_tenantid), signed with
	 * z_apikey the way the page's callback is checked, carrying the account id back as
	 * field_passthrough1.
	 */
	public ResponseAction getExistingIframeSrc(String accountId, boolean retainValues) throws Exception {
		// The signature covers exactly this text followed by the API key, so any change to the
		// order or values must be made before the digest. The timestamp and random token make
		// every URL distinct.
		String query = "id=" + zm.getProperty(ZManager.CCPAGEID_PROP_NAME)
				+ "&tenantId=" + zm.getProperty(ZManager.TENANTID_PROP_NAME)
				+ "&timestamp=" + System.currentTimeMillis()
				+ "&token=" + UUID.randomUUID().toString().replace("-", "");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(
				(query + zm.getProperty(ZManager.APIKEY_PROP_NAME)).getBytes("UTF-8"));
		// %032x keeps leading zeros that BigInteger drops, so the hex is always 32 digits.
		String hex = String.format("%032x", new BigInteger(1, md5));
		// The hex text is encoded, not the raw digest: 32 bytes give 44 characters ending in one
		// "=". The replacements make it URL-safe, and the "=" is kept.
		String signature = Base64.encodeBase64String(hex.getBytes("UTF-8")).replace('+', '-').replace('/', '_');
		ResponseAction resp = new ResponseAction();
		// The account id is URL-encoded because it comes back as field_passthrough1. It is outside
		// the signed text.
		resp.setData(zm.getMirilioAppUrl() + "/apps/hostedpage?" + query
				+ "&signature=" + signature
				+ "&field_passthrough1=" + URLEncoder.encode(accountId, "UTF-8")
				+ "&retainValues=" + retainValues);
		resp.setSuccess(true);
		return resp;
	}

	/**
	 * The default payment method can't be removed; choose another default first.
	 */
	public ResponseAction removePaymentMethod(String accountId, String paymentMethodId) throws Exception {
		// Ownership is checked first, so a method of another account is never deleted.
		ResponseAction resp = checkPaymentMethod(accountId, paymentMethodId);
		if (resp.isSuccess()) {
			if (paymentMethodId.equals(new AccountManager(zm).getAccount(accountId).getDefaultPaymentMethodId())) {
				resp.setSuccess(false);
				resp.setError("The default payment method can't be removed");
			} else {
				// The response keeps success true and the id as its data.
				zm.getApiHandle().zDelete("PaymentMethod", paymentMethodId);
			}
		}
		return resp;
	}

	/**
	 * Unlike setFirstPaymentMethod, this leaves auto pay as it is.
	 */
	public ResponseAction changePaymentMethod(String accountId, String paymentMethodId) throws Exception {
		ResponseAction resp = checkPaymentMethod(accountId, paymentMethodId);
		if (resp.isSuccess()) {
			Account update = new Account();
			update.setId(accountId);
			update.setDefaultPaymentMethodId(paymentMethodId);
			zm.getApiHandle().zUpdate(update);
		}
		return resp;
	}

	/*
	 * Success when the payment method belongs to the account
	 */
	private ResponseAction checkPaymentMethod(String accountId, String paymentMethodId) throws Exception {
		ResponseAction resp = new ResponseAction();
		QueryResult qres = zm.getApiHandle().zQuery("SELECT Id FROM PaymentMethod WHERE Id='"
				+ AccountManager.escapeZoql(paymentMethodId) + "' AND AccountId='" + AccountManager.escapeZoql(accountId) + "'");
		resp.setSuccess(qres.getSize() > 0);
		if (qres.getSize() > 0) {
			resp.setData(paymentMethodId);
		} else {
			resp.setError("No such payment method for the account");
		}
		return resp;
	}
}
