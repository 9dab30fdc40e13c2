package uk.org.lanmevel.wikid.common.undo;

/**
 * A TextChanged event which occurred in a document, describing the replaced
 * range (start to end) and the inserted text.
 */
public class TextChangedEvent {

	
	/**
	 * Start and end give the range that was replaced. When they are equal, nothing was replaced.
	 */
	public int start;
	public int end;
	public String text;
	
	
}
