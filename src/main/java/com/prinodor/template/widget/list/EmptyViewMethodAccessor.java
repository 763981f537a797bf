package com.prinodor.template.widget.list;

import android.view.View;

/**
 * Gives access to the empty view setters of a list view.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Sets the empty view through the internal path.
	 * 
	 * @param emptyView - Empty View to be used
	 */
	public void setEmptyViewInternal(View emptyView);
	
	/**
	 * Sets the empty view.
	 * 
	 * @param emptyView - Empty View to be used
	 */
	public void setEmptyView(View emptyView);

}
