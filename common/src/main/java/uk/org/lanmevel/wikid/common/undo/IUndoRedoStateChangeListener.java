package uk.org.lanmevel.wikid.common.undo;

/**
 * Interface used to provide notification of when the user's ability to undo and/or
 * redo their last action changes.
 */
public interface IUndoRedoStateChangeListener {

	/**
	 * Fired when the undo/redo stacks change state.
	 * 
	 * @param undoPossible	Undo possible?
	 * @param redoPossible	Redo possible?
	 */
	public void stateChanged(boolean undoPossible, boolean redoPossible);
}
