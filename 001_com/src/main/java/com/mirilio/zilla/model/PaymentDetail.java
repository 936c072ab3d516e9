/*
 * Holds one payment method for the pages, filled field by field from a payment method record by
 * AccountManager; the expiration month and year are held as text.
 */
package com.mirilio.zilla.model;

/**
 * A payment method of an account as shown to its owner; the card number comes masked.
 */
public class PaymentDetail {
	private String id;
	private String type;
	private String cardType;
	private String cardHolderName;
	/**
	 * Receives the record's CreditCardMaskNumber, so only the masked number is held here.
	 */
	private String cardNumber;
	private String expirationMonth;
	private String expirationYear;
	/**
	 * True only for the method whose Id equals the account's DefaultPaymentMethodId; false until
	 * set.
	 */
	private boolean defaultMethod;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public String getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}

	public boolean isDefaultMethod() {
		return defaultMethod;
	}

	public void setDefaultMethod(boolean defaultMethod) {
		this.defaultMethod = defaultMethod;
	}
}
