/*
 * Reads and changes one billing account through the API handle ZManager gives: the account, its
 * bill-to contact, its payment methods and its invoices. Most methods look the account up by Id
 * first and throw when it is missing, before any further query or update. Ids go into quoted query
 * literals only through escapeZoql, and account, contact and payment method records are copied
 * into the model classes the pages get. Failed account and payment method queries are logged and
 * rethrown, while a failed contact update comes back as a failed ResponseAction.
 */
package com.mirilio.zilla.controller;

import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.QueryResult;
import com.mirilio.api.object.Account;
import com.mirilio.api.object.Contact;
import com.mirilio.api.object.Invoice;
import com.mirilio.api.object.PaymentMethod;
import com.mirilio.api.object.ZObject;
import com.mirilio.zilla.model.PaymentDetail;
import com.mirilio.zilla.model.ResponseAction;
import com.mirilio.zilla.model.SummaryAccount;
import com.mirilio.zilla.model.SummaryContact;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Account, bill-to contact and payment methods of a Mirilio account.
 */
public class AccountManager {
	/**
	 * Supplies the API handle for every query and update this class makes.
	 */
	private ZManager zm;

	public AccountManager(ZManager zm) {
		this.zm = zm;
	}

	/**
	 * @return the account of this Id, whatever its status, or null
	 */
	public Account getAccount(String accountId) throws Exception {
		return queryAccount("Id='" + escapeZoql(accountId) + "'");
	}

	/**
	 * @return the Active account of this number (the tenant's public id), or null
	 */
	public Account getAccountByAccountNumber(String accountNumber) throws Exception {
		return queryAccount("AccountNumber='" + escapeZoql(accountNumber) + "' AND Status='Active'");
	}

	/**
	 * Shared by both lookups: LIMIT 1 makes it return the first match only, and null when the
	 * query returns no record.
	 */
	private Account queryAccount(String condition) throws Exception {
		QueryResult qres = null;
		try {
			qres = zm.getApiHandle().zQuery("SELECT Id,Name,AccountNumber,BillToId,DefaultPaymentMethodId FROM Account WHERE "
					+ condition + " LIMIT 1");
		} catch (Exception ex) {
			ZManager.getLogger().error("Error quering Account from Mirilio", ex);
			throw ex;
		}
		// qres can't be null here, since a failed query has already been rethrown.
		return qres.getSize() > 0 ? (Account) qres.getRecords()[0] : null;
	}

	/**
	 * Used where a missing account is an error; the exception carries the Id asked for.
	 */
	private Account requireAccount(String accountId) throws Exception {
		Account account = getAccount(accountId);
		if (account == null) {
			throw new Exception("No Mirilio account " + accountId);
		}
		return account;
	}

	/**
	 * @return the account's default payment method, or null when it has none
	 */
	public PaymentDetail getDefaultPaymentMethod(String accountId) throws Exception {
		Account account = requireAccount(accountId);
		// Walks the flags getPaymentMethods set; when the account names no default, no entry is
		// flagged and null is returned.
		for (PaymentDetail payment : getPaymentMethods(account)) {
			if (payment.isDefaultMethod()) {
				return payment;
			}
		}
		return null;
	}

	private List<PaymentDetail> getPaymentMethods(Account account) throws Exception {
		QueryResult qres = null;
		try {
			qres = zm.getApiHandle().zQuery("SELECT Id,Type,CreditCardType,CreditCardHolderName,CreditCardMaskNumber,"
					+ "CreditCardExpirationMonth,CreditCardExpirationYear FROM PaymentMethod WHERE AccountId='"
					+ escapeZoql(account.getId()) + "'");
		} catch (Exception ex) {
			ZManager.getLogger().error("Error quering PaymentMethod from Mirilio", ex);
			throw ex;
		}
		List<PaymentDetail> payments = new ArrayList<PaymentDetail>();
		for (ZObject record : qres.getRecords()) {
			PaymentMethod pm = (PaymentMethod) record;
			PaymentDetail payment = new PaymentDetail();
			payment.setId(pm.getId());
			payment.setType(pm.getType());
			payment.setCardType(pm.getCreditCardType());
			payment.setCardHolderName(pm.getCreditCardHolderName());
			payment.setCardNumber(pm.getCreditCardMaskNumber());
			payment.setExpirationMonth(pm.getCreditCardExpirationMonth());
			payment.setExpirationYear(pm.getCreditCardExpirationYear());
			// Flags the entry whose Id equals the account's DefaultPaymentMethodId.
			payment.setDefaultMethod(pm.getId().equals(account.getDefaultPaymentMethodId()));
			payments.add(payment);
		}
		return payments;
	}

	/**
	 * Makes a payment method the account's default and turns auto pay on. Without an Id the
	 * newest payment method is taken, the one the credit card page has just added.
	 */
	public ResponseAction setFirstPaymentMethod(String accountId, String paymentMethodId) throws Exception {
		ResponseAction resp = new ResponseAction();
		// Only checks that the account exists; the lookup result is not used.
		requireAccount(accountId);
		if (paymentMethodId == null) {
			QueryResult qres = zm.getApiHandle().zQuery("SELECT Id,CreatedDate FROM PaymentMethod WHERE AccountId='"
					+ escapeZoql(accountId) + "'");
			PaymentMethod newest = null;
			for (ZObject record : qres.getRecords()) {
				PaymentMethod pm = (PaymentMethod) record;
				// Keeps the latest CreatedDate, and with <= a later record with the same date
				// wins: creation times 10, 30 and 30 pick the third record.
				if (newest == null || newest.getCreatedDate().compareTo(pm.getCreatedDate()) <= 0) {
					newest = pm;
				}
			}
			// An account with no payment methods gets a failure and is not updated.
			if (newest == null) {
				resp.setSuccess(false);
				resp.setError("The account has no payment method");
				return resp;
			}
			paymentMethodId = newest.getId();
		}
		// The update names the account by Id and sets the default method and auto pay; the chosen
		// payment method Id is returned as the data.
		Account update = new Account();
		update.setId(accountId);
		update.setDefaultPaymentMethodId(paymentMethodId);
		update.setAutoPay(true);
		zm.getApiHandle().zUpdate(update);
		resp.setSuccess(true);
		resp.setData(paymentMethodId);
		return resp;
	}

	/**
	 * Writes the contact's fields on the account's bill-to contact; a null field is left as it is.
	 */
	public ResponseAction updateContact(String accountId, SummaryContact contact) throws Exception {
		ResponseAction resp = new ResponseAction();
		Contact update = new Contact();
		// The contact is found through the BillToId the account points to; a missing account
		// throws here, unlike an update failure below.
		update.setId(requireAccount(accountId).getBillToId());
		update.setFirstName(contact.getFirstName());
		update.setLastName(contact.getLastName());
		update.setAddress1(contact.getAddress1());
		update.setAddress2(contact.getAddress2());
		update.setCity(contact.getCity());
		update.setState(contact.getState());
		update.setPostalCode(contact.getPostalCode());
		update.setCountry(contact.getCountry());
		update.setWorkEmail(contact.getWorkEmail());
		update.setWorkPhone(contact.getWorkPhone());
		try {
			resp.setData(zm.getApiHandle().zUpdate(update));
			resp.setSuccess(true);
		} catch (Exception ex) {
			ZManager.getLogger().error("Error updating Contact in Mirilio", ex);
			resp.setSuccess(false);
			resp.setError(ex.getMessage());
		}
		return resp;
	}

	/**
	 * @return the account's bill-to contact, or null when it has none
	 */
	public SummaryContact getContact(String accountId) throws Exception {
		Account account = requireAccount(accountId);
		QueryResult qres = zm.getApiHandle().zQuery("SELECT FirstName,LastName,Address1,Address2,City,State,PostalCode,"
				+ "Country,WorkEmail,WorkPhone FROM Contact WHERE Id='" + escapeZoql(account.getBillToId()) + "'");
		// No contact record with the account's BillToId gives null.
		if (qres.getSize() == 0) {
			return null;
		}
		Contact c = (Contact) qres.getRecords()[0];
		SummaryContact contact = new SummaryContact();
		contact.setFirstName(c.getFirstName());
		contact.setLastName(c.getLastName());
		contact.setAddress1(c.getAddress1());
		contact.setAddress2(c.getAddress2());
		contact.setCity(c.getCity());
		contact.setState(c.getState());
		contact.setPostalCode(c.getPostalCode());
		contact.setCountry(c.getCountry());
		contact.setWorkEmail(c.getWorkEmail());
		contact.setWorkPhone(c.getWorkPhone());
		return contact;
	}

	/**
	 * Name, number, open balance (the sum of the invoices' balances), contact and payment methods.
	 */
	public SummaryAccount getCompleteDetail(String accountId) throws Exception {
		// The payment method summary is built first and then filled in, so a missing account
		// throws there before any other query.
		SummaryAccount summary = getPaymentMethodDetail(accountId);
		Account account = requireAccount(accountId);
		summary.setName(account.getName());
		summary.setAccountNumber(account.getAccountNumber());
		QueryResult qres = zm.getApiHandle().zQuery("SELECT Balance FROM Invoice WHERE AccountId='" + escapeZoql(accountId) + "'");
		// Starts at zero, so an account with no invoices shows a balance of 0; balances 10.50 and
		// 4.50 give 15.00.
		BigDecimal balance = BigDecimal.ZERO;
		for (ZObject record : qres.getRecords()) {
			balance = balance.add(((Invoice) record).getBalance());
		}
		summary.setBalance(balance);
		summary.setContact(getContact(accountId));
		return summary;
	}

	/**
	 * Only the payment methods of the account.
	 */
	public SummaryAccount getPaymentMethodDetail(String accountId) throws Exception {
		SummaryAccount summary = new SummaryAccount();
		summary.setPaymentMethods(getPaymentMethods(requireAccount(accountId)));
		summary.setSuccess(true);
		return summary;
	}

	// Escapes backslashes and single quotes for use inside a quoted ZOQL literal
	static String escapeZoql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
