package com.elvator.hurricanes.models;

/**
 * This is the base class for items that can be displayed as list items. The
 * view type tells which presentation layer resource to use for a given item.
 * View type values are specified in ListItemViewTypes class.
 * 
 */
public class ListItemModelBase {
	/**
	 * One of the ListItemViewTypes constants, chosen by the subclass constructor.
	 */
	private int mViewType;

	public ListItemModelBase(int viewtype) {
		mViewType = viewtype;
	}

	public int getViewType() {
		return mViewType;
	}

	/**
	 * Changes which presentation resource is used for the item.
	 */
	public void setViewType(int viewType) {
		mViewType = viewType;
	}
}
