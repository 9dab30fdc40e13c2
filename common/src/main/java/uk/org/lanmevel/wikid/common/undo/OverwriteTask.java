package uk.org.lanmevel.wikid.common.undo;

/**
 * The deletion is applied first and the addition second. Both are expected to share the same start
 * offset.
 */
public class OverwriteTask implements IUndoTask {

	private DeletionTask deletionTask = null;
	private AdditionTask additionTask = null;

	
	/**
	 * @param deletion The first half of the overwrite operation, which will always take place.
	 * @param addition The second half of the operation.
	 */
	public OverwriteTask(DeletionTask deletion, AdditionTask addition) {
		deletionTask = deletion;
		additionTask = addition;
	}
	
	
	@Override
	public String undo(String originalText) {
		// Applied in reverse order: the inserted text is removed first, then the deleted text is
		// restored at the same offset.
		return deletionTask.undo(additionTask.undo(originalText));
	}

	@Override
	public String redo(String originalText) {
		return additionTask.redo(deletionTask.redo(originalText));
	}
	
	
	@Override
	public int getUndoCaretLocation() {
		return deletionTask.getUndoCaretLocation();
	}

	@Override
	public int getRedoCaretLocation() {
		return additionTask.getRedoCaretLocation();
	}
	
	
	public String toString() {
		String result = "** OverwriteTask Containing: **\n";
		result += deletionTask.toString() + "\n";
		result += additionTask.toString();
		result += "\n******************";
		return result;
	}

}
