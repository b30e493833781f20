/*
 * Checked exception, built with or without a message, that callers must handle.
 */
package edu.columbia.cs.itx.dsadmin;

public class DSUserManagerException extends Exception {

	public DSUserManagerException() {
		super();
	}

	public DSUserManagerException(String msg) {
		super(msg);
	}
	
}
