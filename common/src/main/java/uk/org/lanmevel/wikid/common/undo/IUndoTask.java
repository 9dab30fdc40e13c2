package uk.org.lanmevel.wikid.common.undo;

/**
 * An undo task is a task which may be undone. After being buffered it must
 * be able to provide details of the location of the caret and for carrying out both the undo
 * and redo operations on the provided string.
 */
public interface IUndoTask {

	/**
	 * Undo the task.
	 * @param originalText String value of the entire (after edit) document.
	 * @return String value of the desired (before edit) document.
	 */
	public String undo(String originalText);
	
	/**
	 * Redo the task.
	 * @param originalText String value of entire (before edit) document.
	 * @return String value of the desired (after edit) document.
	 */
	public String redo(String originalText);
	
	/**
	 * @return Caret location after a call to undo()
	 */
	public int getUndoCaretLocation();
	
	/**
	 * @return Caret location after a call to redo()
	 */
	public int getRedoCaretLocation();
	
}
