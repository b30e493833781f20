package edu.columbia.cs.itx.dsadmin.event;

/**
 * Event model behavior for the authentication.
 */
public interface DSAuthenticationModel {

	public void addDSAuthenticationListener(DSAuthenticationListener l);

	public void removeDSAuthenticationListener(DSAuthenticationListener l);
	
}
