package com.elvator.hurricanes.models;

/**
 * A ThreatMeterItem is a list item that specifies the threat value to display
 * as the threat meter.
 * 
 * @see ListItemModelBase
 * 
 */
public class ThreatMeterItem extends ListItemModelBase {
	/**
	 * The value the threat meter displays, stored unchanged from the constructor with no range
	 * check.
	 */
	public int mThreatValue;

	/**
	 * Creates a new ThreatMeterItem object.
	 * 
	 * @param threat the threat value to display
	 */
	public ThreatMeterItem(int threat) {
		super(ListItemViewTypes.THREAT_METER);
		mThreatValue = threat;
	}
}
