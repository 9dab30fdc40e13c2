package uk.org.lanmevel.wikid.common;

import java.util.ArrayList;

public class HistoryManager
{

	/**
	 * Both fields are static, so every HistoryManager shares one history, while each instance
	 * keeps its own listeners.
	 */
	private static ArrayList<String> historyList = new ArrayList<String>();
	/**
	 * Starts at -1 so that the first navigateToPage lands on index 0; clearHistory resets it to 0
	 * with the home page in place.
	 */
	private static int historyListIndex = -1;

	private final ArrayList<IHistoryManagerListener> listeners = new ArrayList<IHistoryManagerListener>();

	public HistoryManager()
	{
		super();
	}

	public void addHistoryButtonStateChangedListener(IHistoryManagerListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Sets the index to one step back (or staying at the home page), fires events to set back
	 * and home button states, and returns the pagename change location
	 * 
	 * @return PageNamem to go to
	 */
	public String back()
	{
		historyListIndex--;
		// Going back from index 0 keeps the index at 0 and fires no events.
		if(historyListIndex < 0)
		{
			// Stay at 0.
			historyListIndex = 0;
		}
		else
		{
			if(historyListIndex == 0)
			{
				// Back button has just been disabled
				fireBackButtonEvent(false);
			}
			fireForwardButtonEvent(true);
			// Home is enabled unless the page being returned to is the home page.
			fireHomeButtonEvent(historyList.get(historyListIndex));
		}
		return historyList.get(historyListIndex);
	}

	/**
	 * Sets the index to one step forward (or staying at the last page), fires events to set
	 * forward and home button states, and returns the pagename change location
	 * 
	 * @return PageNamem to go to
	 */
	public String forward()
	{
		historyListIndex++;
		// Going forward from the last entry undoes the increment and fires no events.
		if(historyListIndex == historyList.size())
		{
			// Stay at last element
			historyListIndex--;
		}
		else
		{
			if(historyListIndex == (historyList.size() - 1))
			{
				// Forward button has just been disabled
				fireForwardButtonEvent(false);
			}
			fireBackButtonEvent(true);
			fireHomeButtonEvent(historyList.get(historyListIndex));
		}
		return historyList.get(historyListIndex);
	}

	/**
	 * Records page visits and maintains a history list.
	 * <p>
	 * If the current element is not the most recently added, the elements that come after it are
	 * removed from the list. This means (for example) that visiting pages 1,2,3, then going back a
	 * couple of times to 1, then visiting pages 4, 5 and 6 would result in a history list of 1, 4,
	 * 5, 6.
	 * 
	 * @param pageName
	 *            The page that was just visited.
	 */
	public void navigateToPage(String pageName)
	{

		// Remove any elements that come after current index
		while(historyListIndex < (historyList.size() - 1))
		{
			historyList.remove(historyList.size() - 1);
		}
		historyList.add(pageName);

		// Must be the last element so disable the fwd button
		// Incrementing can now add the new element at the end of the list
		historyListIndex++;

		// Fire button events
		fireBackButtonEvent(true);
		fireForwardButtonEvent(false);
		fireHomeButtonEvent(pageName);
	}

	public void clearHistory()
	{
		historyList.clear();
		historyList.add(Page.HOME_PAGE_NAME);
		historyListIndex = 0;

		// Fire button events
		fireBackButtonEvent(false);
		fireForwardButtonEvent(false);
		fireHomeButtonEvent(Page.HOME_PAGE_NAME);
	}

	private void fireBackButtonEvent(boolean buttonEnabled)
	{
		for(IHistoryManagerListener listener : listeners)
		{
			listener.backButtonEnabledChanged(buttonEnabled);
		}
	}

	private void fireForwardButtonEvent(boolean buttonEnabled)
	{
		for(IHistoryManagerListener listener : listeners)
		{
			listener.forwardButtonEnabledChanged(buttonEnabled);
		}
	}

	private void fireHomeButtonEvent(String destinationPage)
	{
		boolean enableHome = true;
		if(destinationPage.compareTo(Page.HOME_PAGE_NAME) == 0)
		{
			enableHome = false;
		}
		for(IHistoryManagerListener listener : listeners)
		{
			listener.homeButtonEnabledChanged(enableHome);
		}
	}
}
