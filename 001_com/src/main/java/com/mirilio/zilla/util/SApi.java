package com.mirilio.zilla.util;

import com.mirilio.crm.CrmConnection;
import com.mirilio.zilla.model.ResponseAction;

/**
 * Client of the SalesForce CRM, which holds an account for every customer company.
 */
public class SApi {
	private String user;
	private String password;
	private String endpoint;
	private String token;
	/**
	 * Kept after the first successful login and reused by later calls.
	 */
	private CrmConnection connection = null;

	/**
	 * Logs in on first use, so constructing never fails.
	 */
	public SApi(String user, String password, String endpoint, String token) {
		this.user = user;
		this.password = password;
		this.endpoint = endpoint;
		this.token = token;
	}

	/**
	 * Finds the CRM account of the company or creates it. The data is the account id; a found
	 * account is reported with the error "Reuse", a failure with success false and its message.
	 */
	public ResponseAction makeSfdcAccount(String companyName) {
		ResponseAction resp = new ResponseAction();
		try {
			// A failed login leaves the connection null, so the next call tries again.
			if (connection == null) {
				// the CRM takes the security token appended to the password
				connection = CrmConnection.login(endpoint, user,
						password == null ? null : password + (token == null ? "" : token));
			}
			String accountId = connection.findAccountId(companyName);
			if (accountId != null) {
				// Reuse is reported with success true, so a caller must test success rather than
				// error.
				resp.setError("Reuse");
			} else {
				accountId = connection.createAccount(companyName);
			}
			resp.setData(accountId);
			resp.setSuccess(true);
		} catch (Exception e) {
			// On failure the data stays null.
			resp.setSuccess(false);
			resp.setError(e.getMessage());
		}
		return resp;
	}
}
