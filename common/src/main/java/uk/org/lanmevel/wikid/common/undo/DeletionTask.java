package uk.org.lanmevel.wikid.common.undo;

/**
 * The mirror of AdditionTask: undo splices the deleted text back in and redo cuts it out again.
 */
public class DeletionTask implements IUndoTask {

	private String deletion = null;
	private int caretLocation = 0;

	
	/**
	 * Constructor.
	 * @param deletedText The text which was deleted from the document
	 * @param location The caret location BEFORE this task took place.
	 */
	public DeletionTask(String deletedText, int location) {
		deletion = deletedText;
		caretLocation = location;
	}
	
	
	@Override
	public String undo(String originalText) {
		return originalText.substring(0, caretLocation) + deletion + originalText.substring(caretLocation);
	}

	@Override
	public String redo(String originalText) {
		return originalText.substring(0, caretLocation) + originalText.substring(caretLocation+deletion.length());
	}
	
	
	@Override
	public int getUndoCaretLocation() {
		// After undo the caret sits after the restored text, so "XY" at 2 leaves it at 4.
		return caretLocation+deletion.length();
	}

	@Override
	public int getRedoCaretLocation() {
		return caretLocation;
	}
		
	
	public String toString() {
		String result = "** DeletionTask **\n";
		result += "Start pos: " + caretLocation + "\n";
		result += deletion;
		result += "\n******************";
		return result;
	}
}
