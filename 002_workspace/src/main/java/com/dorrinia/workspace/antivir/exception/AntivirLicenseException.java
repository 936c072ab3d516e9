/*
 * Unchecked exception with no fields, built only through the implicit no-argument constructor.
 */
package com.dorrinia.workspace.antivir.exception;

public class AntivirLicenseException extends AntivirException {

}
