/*
 * Adapts an SWT StyledText to the undo framework's widget interface, passing text and caret calls
 * straight through. Each registered text-changed listener is wrapped in a VerifyListener that
 * copies the pending edit's start, end and replacement text into a TextChangedEvent. The map keeps
 * each wrapper so that the matching SWT listener can be detached later.
 */
package uk.org.lanmevel.wikid.desktop;

import java.util.HashMap;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

import uk.org.lanmevel.wikid.common.undo.ITextChangedListener;
import uk.org.lanmevel.wikid.common.undo.IUndoableWidget;
import uk.org.lanmevel.wikid.common.undo.TextChangedEvent;

public class StyledTextUndoWrapper implements IUndoableWidget {

	private StyledText wrappedWidget = null;
	
	/**
	 * Lets removeTextChangedListener find the wrapper that was created for a given listener.
	 */
	private HashMap<ITextChangedListener, VerifyListener> listenerMap = new HashMap<ITextChangedListener, VerifyListener>();

	public StyledTextUndoWrapper(StyledText widget) {
		wrappedWidget = widget;
	}

	/**
	 * @see org.eclipse.swt.custom.StyledText#getText()
	 */
	public String getText() {
		return wrappedWidget.getText();
	}

	/**
	 * @see org.eclipse.swt.custom.StyledText#setText(java.lang.String)
	 */
	public void setText(String text) {
		wrappedWidget.setText(text);
	}

	/**
	 * @see org.eclipse.swt.custom.StyledText#setCaretOffset(int)
	 */
	public void setCaretOffset(int caretOffset) {
		wrappedWidget.setCaretOffset(caretOffset);
	}

	public void addTextChangedListener(final ITextChangedListener listener){
		// Verify events fire before the widget applies an edit, so start and end still index the
		// old text.
		VerifyListener verifyListener = new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				TextChangedEvent tce = new TextChangedEvent();
				tce.start = e.start;
				tce.end = e.end;
				tce.text = e.text;
				
				listener.textChanged(tce);
			}
		};
		listenerMap.put(listener, verifyListener);
		wrappedWidget.addVerifyListener(verifyListener);
	}
	
	public void removeTextChangedListener(ITextChangedListener listener) {
		VerifyListener listenerToRemove = listenerMap.get(listener);
		// A listener that was never added is ignored.
		if(listenerToRemove != null){
			wrappedWidget.removeVerifyListener(listenerToRemove);
			listenerMap.remove(listener);
		}
	}

}
