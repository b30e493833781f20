/*
 * Checks AbstractDSAuthenticationModel's listener list. fireAuthenticated should reach the
 * remaining listeners in reverse order of adding, give each an event whose source is the fired
 * value, and skip a listener that was removed.
 */
package edu.columbia.cs.itx.dsadmin.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractDSAuthenticationModelTest {

	@Test
	void listenersHearLastAddedFirstAndRemovedOneHearsNothing() {
		AbstractDSAuthenticationModel model = new AbstractDSAuthenticationModel();
		List<String> heard = new ArrayList<>();
		List<Object> sources = new ArrayList<>();
		DSAuthenticationListener removed = e -> heard.add("removed");
		model.addDSAuthenticationListener(e -> { heard.add("first"); sources.add(e.getSource()); });
		model.addDSAuthenticationListener(removed);
		model.addDSAuthenticationListener(new DSAuthenticationAdapter() {
			public void dsAuthenticated(DSAuthenticationEvent e) { heard.add("second"); sources.add(e.getSource()); }
		});
		// Removing the middle listener leaves the first lambda and the adapter, so the expected
		// order is "second" then "first".
		model.removeDSAuthenticationListener(removed);
		model.fireAuthenticated("admin");
		assertEquals(List.of("second", "first"), heard);
		assertEquals(List.of("admin", "admin"), sources);
	}
}
