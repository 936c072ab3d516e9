/*
 * Collects what AccountManager reports about one account: getPaymentMethodDetail fills only the
 * payment methods and success, and getCompleteDetail adds the name, number, balance and contact to
 * that same object.
 */
package com.mirilio.zilla.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Account overview: its name and number, the open balance of its invoices, its bill-to contact and payment methods.
 */
public class SummaryAccount {
	private boolean success;
	private String error;
	private String name;
	private String accountNumber;
	/**
	 * Null until getCompleteDetail sets it to the sum of the invoice balances.
	 */
	private BigDecimal balance;
	/**
	 * Null when the account has no bill-to contact record.
	 */
	private SummaryContact contact;
	/**
	 * Starts empty, so a summary without payment methods still holds a list; the setter replaces
	 * it with the list given.
	 */
	private List<PaymentDetail> paymentMethods = new ArrayList<PaymentDetail>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public SummaryContact getContact() {
		return contact;
	}

	public void setContact(SummaryContact contact) {
		this.contact = contact;
	}

	public List<PaymentDetail> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(List<PaymentDetail> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
}
