/*
 * Checks the auto-save settings that a new preference store starts with.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreferencesTest extends WikiFolderTest {

	@Test
	public void freshStoreHasAutoSaveOnEveryTwoMinutes() {
		assertTrue(prefs.getBoolean("auto_save"));
		assertEquals(2, prefs.getInt("auto_save_delay"));
	}
}
