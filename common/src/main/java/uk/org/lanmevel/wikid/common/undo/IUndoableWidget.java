/*
 * Text widget contract that UndoManager reads, rewrites and watches, detaching its listener while
 * applying undo or redo.
 */
package uk.org.lanmevel.wikid.common.undo;

public interface IUndoableWidget {

	public String getText();
	
	public void setText(String text);
	
	/**
	 * Called after setText with the task's undo or redo caret location.
	 */
	public void setCaretOffset(int offset);
	
	public void addTextChangedListener(ITextChangedListener listener);
	
	public void removeTextChangedListener(ITextChangedListener listener);
	
}
