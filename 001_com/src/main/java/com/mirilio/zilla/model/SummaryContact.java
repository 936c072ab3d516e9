/*
 * Holds the bill-to contact's ten fields as text; AccountManager copies them one by one from a
 * contact record in getContact and onto a contact update in updateContact.
 */
package com.mirilio.zilla.model;

/**
 * The bill-to contact of an account.
 */
public class SummaryContact {
	/**
	 * Fields start null; getContact sets every one, even where the record's value is null.
	 */
	private String firstName;
	private String lastName;
	/**
	 * Two address lines, kept apart as the contact record keeps them.
	 */
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	/**
	 * Work e-mail and work phone are the only ways of reaching the contact held here.
	 */
	private String workEmail;
	private String workPhone;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getWorkEmail() {
		return workEmail;
	}

	public void setWorkEmail(String workEmail) {
		this.workEmail = workEmail;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
}
