package com.elvator.hurricanes.models;

public class NoThreatItem extends ListItemModelBase {
	/**
	 * Has no data of its own. The MAP_VIEW-style tag NO_THREAT_VIEW alone selects its layout.
	 */
	public NoThreatItem() {
		super(ListItemViewTypes.NO_THREAT_VIEW);
	}
}
