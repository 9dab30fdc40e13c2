package uk.org.lanmevel.wikid.common.undo;

/**
 * A TextChangedListener can be registered with an IUndoableWidget to be
 * notified of text changes.
 */
public interface ITextChangedListener {

	/**
	 * A text changed event occured.
	 * @param e The TextChangedEvent that describes the exact behaviour.
	 */
	public void textChanged(TextChangedEvent e);
	
}
