/*
 * Checked exception with an optional detail message that callers must catch or declare.
 */
package edu.columbia.cs.itx.dsadmin;

public class DSAuthenticatorException extends Exception {

	public DSAuthenticatorException() {
		super();
	}

	public DSAuthenticatorException(String msg) {
		super(msg);
	}
	
}
