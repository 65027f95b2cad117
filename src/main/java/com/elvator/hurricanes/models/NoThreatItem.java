package com.elvator.hurricanes.models;

public class NoThreatItem extends ListItemModelBase {
	/**
	 * Has no data of its own. Its NO_THREAT_VIEW tag alone selects its layout.
	 */
	public NoThreatItem() {
		super(ListItemViewTypes.NO_THREAT_VIEW);
	}
}
