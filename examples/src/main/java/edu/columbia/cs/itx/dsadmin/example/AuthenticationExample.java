/*
 * Creates an authentication model, subscribes one anonymous adapter that overrides only
 * dsAuthenticated to print the event's source, and then calls fireAuthenticated once with a string
 * argument.
 */
package edu.columbia.cs.itx.dsadmin.example;

import edu.columbia.cs.itx.dsadmin.event.AbstractDSAuthenticationModel;
import edu.columbia.cs.itx.dsadmin.event.DSAuthenticationAdapter;
import edu.columbia.cs.itx.dsadmin.event.DSAuthenticationEvent;

/**
 * Fires one authentication event to an adapter that prints its source.
 */
public class AuthenticationExample {

	public static void main(String[] args) {
		AbstractDSAuthenticationModel model = new AbstractDSAuthenticationModel();
		model.addDSAuthenticationListener(new DSAuthenticationAdapter() {
			public void dsAuthenticated(DSAuthenticationEvent e) {
				System.out.println("authenticated: " + e.getSource());
			}
		});
		model.fireAuthenticated("admin@directory");
	}
}
