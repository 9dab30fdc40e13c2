/*
 * Receives enabled-state changes for the back, forward and home buttons.
 */
package uk.org.lanmevel.wikid.common;

public interface IHistoryManagerListener
{
	public void backButtonEnabledChanged(boolean e);

	public void forwardButtonEnabledChanged(boolean e);

	public void homeButtonEnabledChanged(boolean e);
}
