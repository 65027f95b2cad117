/*
 * List item wrapping a Map, tagged MAP_VIEW to select its layout.
 */
package com.elvator.hurricanes.models;

public class MapItem extends ListItemModelBase {
	public Map map;
	
	public MapItem(Map map) {
		super(ListItemViewTypes.MAP_VIEW);
		this.map = map;
	}
}
