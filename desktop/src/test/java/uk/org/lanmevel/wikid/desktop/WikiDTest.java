/*
 * Runs the whole desktop program on a prepared wiki folder and works it through SWT timers, while
 * WikiD.main runs the event loop on the test thread. Steps are polled in order. A step returns
 * false to wait for the interface and true once its checks and actions are done. A failure, or
 * passing the deadline, disposes the shell, which lets main return so the closing assertions run.
 * The scenario follows a broken link, edits and saves the new page, goes back home, switches
 * folders with an unsaved edit, and finally selects the second item of the first menu.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's main on a wiki folder that is already set, and works it from the event loop.
 * Needs a display (xvfb-run) and a JVM of its own, as WikiD creates its display when it loads.
 */
public class WikiDTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Shell shell;
	private List<Callable<Boolean>> steps;
	private Throwable failure;
	/**
	 * Wall-clock time in milliseconds after which poll records a timeout.
	 */
	private long deadline;

	/**
	 * Each tick runs only the head step and removes it only when it returns true, so a waiting
	 * step is retried 200 ms later. Any Throwable, including a failed assertion, is kept in
	 * failure.
	 */
	private void poll() {
		try {
			if (steps.get(0).call()) {
				steps.remove(0);
			}
			if (System.currentTimeMillis() > deadline) {
				failure = new AssertionError("timed out with " + steps.size() + " steps left, at " + shell.getText());
			}
		} catch (Throwable t) {
			failure = t;
		}
		if (failure != null) {
			shell.dispose();
		} else if (!steps.isEmpty()) {
			// timerExec runs once, so poll reschedules itself until the steps run out or something
			// fails.
			shell.getDisplay().timerExec(200, this::poll);
		}
	}

	private <T extends Control> T shown(Class<T> type) {
		// Expects the shell's second child to hold the current view, browser or editor; returns
		// null when no control of that type is shown.
		for (Control control : ((Composite) shell.getChildren()[1]).getChildren()) {
			if (type.isInstance(control)) {
				return type.cast(control);
			}
		}
		return null;
	}

	private Menu menu(int index) {
		return shell.getMenuBar().getItem(index).getMenu();
	}

	private static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void startFollowALinkEditAndSaveGoBackChangeFolderAndExit() throws Exception {
		File appData = temp.newFolder("appdata");
		File wiki = temp.newFolder("wiki");
		Properties stored = new Properties();
		stored.setProperty("wiki_location", wiki.getPath());
		try (OutputStream out = new FileOutputStream(new File(appData, "wikid.pref"))) {
			stored.store(out, null);
		}
		// Set before WikiD is first used, so preferences load from the wikid.pref written above,
		// with wiki_location already pointing at the test folder.
		System.setProperty("wikid.appDataPath", appData.getPath());
		// The class comment says WikiD creates its display when it loads; its first shell is the
		// main window.
		WikiD.getPrefs();
		shell = Display.getCurrent().getShells()[0];
		// The file expected for the linked page, with spaces encoded as %20.
		File newPage = new File(wiki, "My%20first%20page.txt");
		File otherWiki = temp.newFolder("other");
		Files.write(new File(otherWiki, "home.txt").toPath(), "Other wiki\n".getBytes(StandardCharsets.UTF_8));
		// autoSaveTask is static, so step five reads it with get(null).
		Field autoSaveTask = WikiD.class.getDeclaredField("autoSaveTask");
		autoSaveTask.setAccessible(true);
		// A one-element array lets the lambda hand the task to a later step.
		TimerTask[] autoSave = new TimerTask[1];

		steps = new ArrayList<>(Arrays.asList(() -> {
			String html = shown(Browser.class).getText();
			// Waits until home is rendered with a broken link. home.txt is expected to exist by
			// then.
			if (!"WikiD: home".equals(shell.getText()) || !html.contains("internal_broken")) {
				return false;
			}
			assertTrue(new File(wiki, "home.txt").exists());
			assertTrue(html, html.contains(".missinginner"));
			// Clicking the broken link in the page should open "My first page".
			shown(Browser.class).execute("document.querySelector('a.internal_broken').click()");
			return true;
		}, () -> {
			if (!"WikiD: My first page".equals(shell.getText())) {
				return false;
			}
			// The first toolbar item, the one that returns home later, is enabled now that there
			// is history.
			assertTrue(((ToolBar) shell.getChildren()[0]).getItem(0).getEnabled());
			// The first item of the first menu is expected to open the editor here and, in the
			// next step, to save and return to the rendered view.
			select(menu(0).getItem(0));
			return true;
		}, () -> {
			StyledText editor = shown(StyledText.class);
			// The first item of the second menu is expected to follow unsaved changes: off, on
			// after typing, off after saving.
			assertFalse(menu(1).getItem(0).getEnabled());
			editor.insert("Written here");
			assertTrue(menu(1).getItem(0).getEnabled());
			select(menu(0).getItem(0));
			assertEquals("WikiD: My first page", shell.getText());
			assertFalse(menu(1).getItem(0).getEnabled());
			return true;
		}, () -> {
			if (!shown(Browser.class).getText().contains("Written here")) {
				return false;
			}
			assertTrue(newPage.exists());
			select(((ToolBar) shell.getChildren()[0]).getItem(0));
			return true;
		}, () -> {
			if (!"WikiD: home".equals(shell.getText())) {
				return false;
			}
			select(menu(0).getItem(0));
			shown(StyledText.class).insert("Kept at home ");
			// The task is captured while an edit is unsaved, before wiki_location changes.
			autoSave[0] = (TimerTask) autoSaveTask.get(null);
			WikiD.getPrefs().preferenceStore.setValue("wiki_location", otherWiki.getPath());
			return true;
		}, () -> {
			if (!shown(Browser.class).getText().contains("Other wiki")) {
				return false;
			}
			// cancel() returns false once a TimerTask has already been cancelled or has run, so
			// the folder switch must have ended the pending auto-save.
			assertFalse("auto-save still scheduled", autoSave[0].cancel());
			select(menu(0).getItem(1));
			return true;
		}));
		// Sixty seconds for the whole scenario. The first poll comes half a second after the event
		// loop starts.
		deadline = System.currentTimeMillis() + 60000;
		shell.getDisplay().timerExec(500, this::poll);

		// Blocks in the event loop until the shell is disposed.
		WikiD.main(new String[0]);

		assertNull(failure);
		assertTrue(steps.isEmpty());
		// The saved page holds exactly the typed text, with no newline added.
		assertEquals("Written here", new String(Files.readAllBytes(newPage.toPath()), StandardCharsets.UTF_8));
		assertEquals("Other wiki\n", new String(Files.readAllBytes(otherWiki.toPath().resolve("home.txt")), StandardCharsets.UTF_8));
		// The edit made before the switch was saved into the first folder's home page.
		assertTrue(new String(Files.readAllBytes(wiki.toPath().resolve("home.txt")), StandardCharsets.UTF_8).startsWith("Kept at home "));
	}
}
