/*
 * Checks that HistoryManager returns the right pages from back and forward, and that it reports
 * the right enabled states for the back, forward and home buttons. The states are pushed to a
 * listener, whose callbacks store them in the fields that assertButtons compares.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.org.lanmevel.wikid.common.HistoryManager;
import uk.org.lanmevel.wikid.common.IHistoryManagerListener;

public class HistoryManagerTest {

	/**
	 * Each field holds the last value its callback delivered, and starts false.
	 */
	private boolean back, forward, home;

	private void assertButtons(boolean backEnabled, boolean forwardEnabled, boolean homeEnabled) {
		assertEquals("back", backEnabled, back);
		assertEquals("forward", forwardEnabled, forward);
		assertEquals("home", homeEnabled, home);
	}

	@Test
	public void backForwardAndHomeFollowTheVisits() {
		HistoryManager history = new HistoryManager();
		history.addHistoryButtonStateChangedListener(new IHistoryManagerListener() {
			public void backButtonEnabledChanged(boolean e) {
				back = e;
			}

			public void forwardButtonEnabledChanged(boolean e) {
				forward = e;
			}

			public void homeButtonEnabledChanged(boolean e) {
				home = e;
			}
		});
		// Called after the listener is added, so the states it reports reach the fields.
		history.clearHistory();
		assertButtons(false, false, false);

		history.navigateToPage("A");
		history.navigateToPage("B");
		assertButtons(true, false, true);

		assertEquals("A", history.back());
		assertButtons(true, true, true);
		// Going back past the first visit yields "home". Back and home then read disabled, and a
		// further back stays at "home".
		assertEquals("home", history.back());
		assertButtons(false, true, false);
		assertEquals("home", history.back());

		assertEquals("A", history.forward());
		// A visit made after going forward drops the forward entries. The history becomes home, A,
		// C, and forward returns the current page.
		history.navigateToPage("C");
		assertButtons(true, false, true);
		assertEquals("C", history.forward());
		assertEquals("A", history.back());
		assertEquals("home", history.back());
	}
}
