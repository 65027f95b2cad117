/*
 * List item holding an image URL, tagged IMAGE_BUTTON_VIEW for the presentation layer.
 */
package com.elvator.hurricanes.models;

public class RadarItem extends ListItemModelBase {

	public String url;
	
	public RadarItem(String url) {
		super(ListItemViewTypes.IMAGE_BUTTON_VIEW);
		this.url = url;
	}
	
}
