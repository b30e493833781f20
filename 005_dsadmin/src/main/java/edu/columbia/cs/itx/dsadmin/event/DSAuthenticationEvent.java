package edu.columbia.cs.itx.dsadmin.event;

import java.util.EventObject;

/**
 * Event created when DSAdmin is successfully authenticated.
 */
public class DSAuthenticationEvent extends EventObject {

	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public DSAuthenticationEvent(Object source) {
		super(source);
	}

}
