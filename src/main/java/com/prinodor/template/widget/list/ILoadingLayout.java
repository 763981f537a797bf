package com.prinodor.template.widget.list;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Customizes a pull-to-refresh header or footer. It sets the labels for the pull, release and
 * refreshing states, the last-updated label, the text typeface and the loading drawable.
 */
public interface ILoadingLayout {

	/**
	 * Set the Typeface that is used in the Pull-To-Refresh Views' Text
	 * 
	 * @param tf - Font to use
	 */
	public void setTextTypeface(Typeface tf);

	/**
	 * Change the label that is shown when the user has pulled their header/footer past the
	 * threshold to refresh on release.
	 * 
	 * @param releaseLabel - String to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Change the label that is shown when the user has scrolled (but not pulled) their header/footer enough
	 * to trigger a pull-to-refresh.
	 * 
	 * @param pullLabel - String to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Change the label that is shown when the user has triggered a refresh.
	 * 
	 * @param refreshingLabel - String to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Change what the label should display as a timestamp.
	 * 
	 * @param label - String to display as time label
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set the drawable used in the loading layout. This is usually an Animation,
	 * but can also be a static Drawable.
	 * 
	 * @param imageDrawable - Drawable to display
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

}
