package com.elvator.hurricanes.models;

/**
 * A ThreatTextItem is a list item that specifies the text displayed by an item
 * in the list.
 * 
 * @see ListItemModelBase
 */
public class ThreatTextItem extends ListItemModelBase {
	public String threatText;

	/**
	 * Creates a new ThreatTextItem object.
	 * 
	 * @param text String containing the text this item will display
	 */
	public ThreatTextItem(String text) {
		// The text is stored as given, and null is not rejected.
		super(ListItemViewTypes.THREAT_TEXT_VIEW);
		threatText = text;
	}
}
