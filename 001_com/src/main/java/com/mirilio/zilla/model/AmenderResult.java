package com.mirilio.zilla.model;

/**
 * Outcome of an amendment: success or the billing system's error, and the amount invoiced.
 */
public class AmenderResult {
	private boolean success;
	private String error;
	/**
	 * A double, unlike the BigDecimal amounts elsewhere; it stays 0 until set.
	 */
	private double invoiceAmount;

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

	public double getInvoiceAmount() {
		return invoiceAmount;
	}

	public void setInvoiceAmount(double invoiceAmount) {
		this.invoiceAmount = invoiceAmount;
	}
}
