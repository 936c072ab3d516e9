package com.dorrinia.workspace.login;

/**
 * Exception thrown when password is required, but it is not supplied.
 */
@SuppressWarnings("serial")
public class PasswordRequiredException extends LoginException {

	/**
	 * Used when credentials come without a password.
	 */
	public PasswordRequiredException() {
		super("Password required");
	}
	
	/**
	 * Protected so that subclasses such as WrongPasswordException can supply their own message.
	 */
	protected PasswordRequiredException(String message, Object... messageParams) {
		super(message, messageParams);
	}

}
