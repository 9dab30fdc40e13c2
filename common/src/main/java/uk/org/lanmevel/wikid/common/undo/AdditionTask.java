package uk.org.lanmevel.wikid.common.undo;

/**
 * Records one inserted run of text at a fixed offset. Undo cuts it out again, redo splices it back
 * in, so both expect the document to be in the matching state.
 */
public class AdditionTask implements IUndoTask {

	private String addition = null;
	private int caretLocation = 0;
	
	
	/**
	 * Constructor.
	 * @param addedText String of text which was added to the document
	 * @param location the caret location at the START of the task.
	 */
	public AdditionTask(String addedText, int location) {
		addition = addedText;
		caretLocation = location;
	}
	
	
	@Override
	public String undo(String originalText) {
		// Removes addition.length() characters starting at caretLocation. For example, "abXYc"
		// with "XY" at 2 gives "abc".
		return originalText.substring(0, caretLocation) + originalText.substring(caretLocation+addition.length());
	}

	@Override
	public String redo(String originalText) {
		return originalText.substring(0, caretLocation) + addition + originalText.substring(caretLocation);
	}
	
	
	@Override
	public int getUndoCaretLocation() {
		return caretLocation;
	}
	
	
	@Override
	public int getRedoCaretLocation() {
		// The caret ends just after the inserted text, so "XY" at 2 leaves it at 4.
		return caretLocation + addition.length();
	}
		
	public String toString() {
		String result = "** AdditionTask **\n";
		result += "Start pos: " + caretLocation + "\n";
		result += addition;
		result += "\n******************";
		return result;
	}
}
