/*
 * Drives UndoManager through StyledTextUndoWrapper on an SWT StyledText holding "abc". It checks
 * what undo and redo restore and which flags reach the listener, which writes them into heard as
 * "undo/redo". Edits go through replaceTextRange, so they reach the manager as the widget's own
 * change events.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.org.lanmevel.wikid.common.undo.UndoManager;

/** Needs a display: run under xvfb-run. */
public class UndoTest {

	private Display display;
	private StyledText text;
	private UndoManager undoManager;
	private String heard = "";

	@Before
	public void createEditor() {
		display = new Display();
		text = new StyledText(new Shell(display), SWT.MULTI);
		text.setText("abc");
		undoManager = new UndoManager(new StyledTextUndoWrapper(text));
		undoManager.addUndoRedoStateChangeListener((undo, redo) -> heard = undo + "/" + redo);
		// Started after setText, and the initial "abc" is not expected to be an undoable step.
		undoManager.startManager();
	}

	@After
	public void disposeDisplay() {
		// Each test creates a new Display, so the old one must be disposed.
		display.dispose();
	}

	@Test
	public void firstDeletionCanBeUndoneAndRedone() {
		// Deletes the "c".
		text.replaceTextRange(2, 1, "");
		assertTrue(undoManager.undoIsPossible());
		assertEquals("true/false", heard);

		undoManager.undo();
		assertEquals("abc", text.getText());
		assertEquals("false/true", heard);
		undoManager.redo();
		assertEquals("ab", text.getText());
		assertEquals("true/false", heard);

		undoManager.undo();
		// A new edit after an undo is expected to clear redo.
		text.replaceTextRange(0, 0, "x");
		assertFalse(undoManager.redoIsPossible());
		assertEquals("true/false", heard);
	}

	@Test
	public void typingMergesAndPasteIsAStepOfItsOwn() {
		// The two single-character inserts at adjacent positions merge into one step, and the
		// six-character insert is a step of its own. The first undo gives "abcde" and the second
		// gives "abc".
		text.replaceTextRange(3, 0, "d");
		text.replaceTextRange(4, 0, "e");
		text.replaceTextRange(5, 0, "PASTED");

		undoManager.undo();
		assertEquals("abcde", text.getText());
		undoManager.undo();
		assertEquals("abc", text.getText());
		assertFalse(undoManager.undoIsPossible());
	}

	@Test
	public void overwriteUndoesInOneStep() {
		// Replaces "bc" with "Z": a deletion and an insertion in one change, undone and redone as
		// one step.
		text.replaceTextRange(1, 2, "Z");
		assertEquals("aZ", text.getText());

		undoManager.undo();
		assertEquals("abc", text.getText());
		undoManager.redo();
		assertEquals("aZ", text.getText());
	}
}
