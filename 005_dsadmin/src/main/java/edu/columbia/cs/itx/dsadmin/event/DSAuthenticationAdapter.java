/*
 * Empty DSAuthenticationListener implementation; being abstract, it must be subclassed, overriding
 * dsAuthenticated as needed.
 */
package edu.columbia.cs.itx.dsadmin.event;

public abstract class DSAuthenticationAdapter implements DSAuthenticationListener {

	/* (non-Javadoc)
	 * @see edu.columbia.cs.itx.dsadmin.event.DSAuthenticationListener#dsAuthenticated(edu.columbia.cs.itx.dsadmin.event.DSAuthenticationEvent)
	 */
	public void dsAuthenticated(DSAuthenticationEvent e) {
	}

}
