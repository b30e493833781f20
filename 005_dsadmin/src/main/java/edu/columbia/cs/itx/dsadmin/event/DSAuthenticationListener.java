package edu.columbia.cs.itx.dsadmin.event;

import java.util.EventListener;

/**
 * Interface declaring behavior that is accepted by the
 * objects that want to perform behavior when an authentication
 * process is successful.
 * 
 */
public interface DSAuthenticationListener extends EventListener {

	/**
	 * Called once per successful authentication through fireAuthenticated.
	 */
	public void dsAuthenticated(DSAuthenticationEvent e);

}
