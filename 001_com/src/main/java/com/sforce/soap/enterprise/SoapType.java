/*
 * Lists SOAP value types; an underscore prefixes names that are Java keywords.
 */
package com.sforce.soap.enterprise;

public enum SoapType {
	ID,
	base64Binary,
	_boolean,
	_double,
	_int,
	string,
	date,
	dateTime,
	time,
	anyType,
}
