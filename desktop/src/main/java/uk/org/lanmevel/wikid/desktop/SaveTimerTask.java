/*
 * Runs a timer-driven save of the current page through WikiD.saveCurrentPage.
 */
package uk.org.lanmevel.wikid.desktop;

import java.util.TimerTask;

public class SaveTimerTask extends TimerTask {

	@Override
	public void run() {
		WikiD.saveCurrentPage();
	}
}
