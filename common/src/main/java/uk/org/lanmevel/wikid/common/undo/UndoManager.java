package uk.org.lanmevel.wikid.common.undo;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This class implements functionality and widget behaviour for handling
 * undo/redo of events on an IUndoableWidget.
 */
public class UndoManager {
	private static final int NONE = 0;
	private static final int ADDITION = 1;
	private static final int DELETION = 2;
	private static final int OVERWRITE = 3;

	private final Stack<IUndoTask> undoStack = new Stack<IUndoTask>();
	private final Stack<IUndoTask> redoStack = new Stack<IUndoTask>();
	private int expectedCaretLocation = 0;
	private StringBuilder currentString = new StringBuilder();
	private int deleteStartPos = -1;
	private int currentState = NONE;
	private IUndoableWidget targWidget = null;
	private final ArrayList<IUndoRedoStateChangeListener> listeners = new ArrayList<IUndoRedoStateChangeListener>();
	
	
	/**
	 * Constructor. Creates a new UndoManager for ADDITION, DELETION and
	 * OVERWRITE events on the passed widget. Listening starts with startManager().
	 * 
	 * @param targetWidget
	 *            The target widget.
	 */
	public UndoManager(IUndoableWidget targetWidget) {
		targWidget = targetWidget;
	}

	
	private ITextChangedListener verifyListener = new ITextChangedListener() {
		public void textChanged(TextChangedEvent e) {
			
			// A fresh edit invalidates any redo history.
			if (!redoStack.isEmpty()) {
				redoStack.clear();
				fireStateChangeEvent();
			}
			int eventType = NONE;
			// Determine the event type
			if (e.start == e.end
					&& e.text.length() > 0) {
				// No text replaced.
				eventType = ADDITION;
			} else if (e.text.length() > 0) {
				// Text replaced
				eventType = OVERWRITE;
			} else {
				eventType = DELETION;
			}
			
			
			// A change of kind closes the buffered run so that additions and deletions never merge
			// into one task.
			if (eventType != currentState) {
				// We are dealing with a new event, add this to the undo stack.
				createCurrentEvent();
			}
			currentState = eventType;
			
			boolean fireEvent = false;
			switch (eventType) {
				case DELETION:
					// A value of -1 means no deletion run is open.
					if (deleteStartPos == -1) {
						// First (or next after added event) deletion
						deleteStartPos = e.start;
						// Fires when this deletion is the first thing that can be undone.
						if (undoStack.isEmpty() && currentString.length() == 0) {
							fireEvent = true;
						}
						// The text is read from the widget before the change is applied, so the
						// removed characters are still there.
						currentString
								.append(targWidget.getText()
										.substring(e.start, e.end));
					} else if (e.start == deleteStartPos - 1) {
						// Backspaced
						deleteStartPos = e.start;
						currentString
								.insert(0,
										targWidget.getText().substring(
												e.start, e.end));
					} else if (e.start == deleteStartPos) {
						//Deleted
						currentString
								.append(targWidget.getText().substring(
										e.start, e.end));
					} else if (e.start != deleteStartPos) {
						// We've selected and deleted another bit of text elsewhere
						createCurrentEvent();
						deleteStartPos = e.start;
						currentString
								.append(targWidget.getText().substring(
										e.start, e.end));
					}
					break;
				case ADDITION:
					// Typing elsewhere than right after the last insertion starts a new task.
					if (e.start != expectedCaretLocation && currentString.length() > 0) {
						// If we've moved the caret since last time.
						createCurrentEvent();
					} else if (undoStack.isEmpty() && currentString.length() == 0) {
						// Bring the button alive immediately
						fireEvent = true;
					}
					// A multi-character insertion first closes any pending typing so that the two
					// are never merged.
					if (e.text.length() > 1
							&& currentString.toString().length() > 0) {
						createCurrentEvent();
					}
					// Typing at this offset next continues the same run.
					expectedCaretLocation = (e.start + e.text.length());
					currentString.append(e.text);
					if (e.text.length() > 1) {
						// Multi-character insertion (e.g. paste) becomes its own task
						createCurrentEvent();
						// With the state reset to NONE, the next single character starts a new run
						// instead of joining this one.
						currentState = NONE;
					}

					break;
				case OVERWRITE:
					// An overwrite is never merged with other edits. It is pushed immediately as
					// one task.
					DeletionTask deleteTask = new DeletionTask(
							targWidget.getText().substring(e.start,
									e.end), e.start);
					AdditionTask additionTask = new AdditionTask(e.text,
							e.start);
					pushUndo(new OverwriteTask(deleteTask, additionTask));
					currentState = NONE;
					break;
				default :
					break;
			}
			
			if (fireEvent) {
				fireStateChangeEvent();
			}
		}
	};

	
	/**
	 * This method is used to create a new undoTask based on the tasks currently in the
	 * DeletionTask or AdditionTask buffers.
	 */
	private void createCurrentEvent() {
		switch (currentState) {
			case ADDITION:
				// The start offset is derived from the end. For example, an expected position of 7
				// with 3 buffered characters gives 4.
				pushUndo(new AdditionTask(currentString.toString(),
						 expectedCaretLocation - currentString.length()));
				currentString = new StringBuilder();
				break;
			case DELETION:
				pushUndo(new DeletionTask(currentString.toString(),
						                  deleteStartPos));
				currentString = new StringBuilder();
				deleteStartPos = -1;
				break;
			default :
				break;
		}
	}
	
	
	/**
	 * Push the undo task onto the undo stack and updates the activity levels 
	 * for the undo/redo option if triggered.
	 */
	private void pushUndo(IUndoTask task) {
		boolean fireEvent = false;
		// Listeners are notified only on the empty to non-empty change.
		if (undoStack.isEmpty()) {
			fireEvent = true;
		}
		undoStack.push(task);
		if (fireEvent) {
			fireStateChangeEvent();
		}
	}

	
	/**
	 * Push the redo task onto the redo stack and updates the activity levels 
	 * for the undo/redo option if triggered. 
	 */
	private void pushRedo(IUndoTask task) {
		boolean fireEvent = false;
		if (redoStack.isEmpty()) {
			fireEvent = true;
		}
		redoStack.push(task);
		if (fireEvent) {
			fireStateChangeEvent();
		}
	}

	
	/**
	 * Stop listening to changes (such as when we are undoing or redoing).
	 */
	public void stopManager() {
		targWidget.removeTextChangedListener(verifyListener);
	}

	/**
	 * Start listening to changes again so we can undo.
	 */
	public void startManager() {
		targWidget.addTextChangedListener(verifyListener);
	}

	
	/**
	 * Undo the last text edit performed in the target widget. If no undo
	 * data is available (i.e. no changes to the document have been made), a call
	 * to this method has no effect.
	 */
	public void undo() {
		// Pending typed or deleted text is flushed first, so undo reverts it as a whole task.
		if (currentString.length() > 0) {
			createCurrentEvent();
		}
		
		if (!undoStack.isEmpty()) {
			IUndoTask task = undoStack.pop();
			
			// While the listener is detached, setText is not recorded as a new edit and the redo
			// stack is not cleared.
			stopManager(); // Stop listening while we manipulate the text.
			targWidget.setText(task.undo(targWidget.getText()));
			startManager();
			
			pushRedo(task);
			targWidget.setCaretOffset(task.getUndoCaretLocation());
			// Keeps later typing from being treated as a caret move.
			expectedCaretLocation = task.getUndoCaretLocation();
			// When the undo stack becomes empty, listeners can disable undo.
			if (undoStack.isEmpty()) {
				fireStateChangeEvent();
			}
		}
		currentState = NONE; // Undoing creates no text change event of its own.
	}

	
	/**
	 * Redo the last text edit performed in the target widget. This method
	 * returns the widget content to the state which occured before the most
	 * recent undo() was performed. If no redo history is available (i.e. no undo()
	 * calls have been performed), a call to this method has no effect.
	 */
	public void redo() {
		if (!redoStack.isEmpty()) {
			IUndoTask task = redoStack.pop();
			stopManager();
			targWidget.setText(task.redo(targWidget.getText()));
			startManager();
			pushUndo(task);
			targWidget.setCaretOffset(task.getRedoCaretLocation());
			expectedCaretLocation = task.getRedoCaretLocation();
			if (redoStack.isEmpty()) {
				fireStateChangeEvent();
			}
		}
	}
	
	
	/**
	 * @return Is the undo function possible? Is the undo history empty?
	 */
	public boolean undoIsPossible() {
		// Buffered text that has not yet been pushed still counts as undoable.
		return !undoStack.isEmpty() 
				|| currentString.length() > 0;
	}
	
	
	/**
	 * @return is the redo function possible? Is the redo history empty?
	 */
	public boolean redoIsPossible() {
		return !redoStack.isEmpty();
	}
	
	
	/**
	 * Fire an event when the Undo/Redo history state changes (typically, from empty
	 * to non-empty after a text change event -- and vice versa after an undo
	 * operation).
	 */
	private void fireStateChangeEvent() {
		for (IUndoRedoStateChangeListener listener : listeners) {
			listener.stateChanged(undoIsPossible(), redoIsPossible());
		}
	}

	
	/**
	 * Add a listener to the undo/redo state changes.
	 * 
	 * @param listener	Listener to bind.
	 */
	public void addUndoRedoStateChangeListener(IUndoRedoStateChangeListener listener) {
		listeners.add(listener);
	}
	
	
	/**
	 * Remove a listener from the undo/redo state changes
	 * 
	 * @param listener	Listener to unbind.
	 */
	public void removeUndoRedoStateChangeListener(IUndoRedoStateChangeListener listener) {
		listeners.remove(listener);
	}
}
