package com.dorrinia.workspace.login;

/**
 * Exception thrown when wrong password of user is supplied.
 */
@SuppressWarnings("serial")
public class WrongPasswordException extends PasswordRequiredException {

	/**
	 * Subclasses PasswordRequiredException, so handlers catching that type also catch a wrong
	 * password.
	 */
	public WrongPasswordException() {
		super("Passwords do not match");
	}

}
