/*
 * Stand-in for the billing service's Contact object (see ZObject), which no registry serves.
 */
package com.mirilio.api.object;

public class Contact extends ZObject {

    public void setAccountId(String v) {
        setField("AccountId", v);
    }

    public String getAddress1() {
        return (String) getField("Address1");
    }

    public void setAddress1(String v) {
        setField("Address1", v);
    }

    public String getAddress2() {
        return (String) getField("Address2");
    }

    public void setAddress2(String v) {
        setField("Address2", v);
    }

    public String getCity() {
        return (String) getField("City");
    }

    public void setCity(String v) {
        setField("City", v);
    }

    public String getCountry() {
        return (String) getField("Country");
    }

    public void setCountry(String v) {
        setField("Country", v);
    }

    public String getFirstName() {
        return (String) getField("FirstName");
    }

    public void setFirstName(String v) {
        setField("FirstName", v);
    }

    public String getLastName() {
        return (String) getField("LastName");
    }

    public void setLastName(String v) {
        setField("LastName", v);
    }

    public String getPostalCode() {
        return (String) getField("PostalCode");
    }

    public void setPostalCode(String v) {
        setField("PostalCode", v);
    }

    public String getState() {
        return (String) getField("State");
    }

    public void setState(String v) {
        setField("State", v);
    }

    public String getWorkEmail() {
        return (String) getField("WorkEmail");
    }

    public void setWorkEmail(String v) {
        setField("WorkEmail", v);
    }

    public String getWorkPhone() {
        return (String) getField("WorkPhone");
    }

    public void setWorkPhone(String v) {
        setField("WorkPhone", v);
    }
}
