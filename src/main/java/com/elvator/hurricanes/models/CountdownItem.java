package com.elvator.hurricanes.models;

import java.util.Calendar;

public class CountdownItem extends ListItemModelBase {
	public CountdownItem() {
		super(ListItemViewTypes.COUNTDOWN_VIEW);
	}

	/**
	 * Counts the days left until the next June 1.
	 * 
	 * @return number of days until June 1
	 */
	public int getDays() {
		// Walks a copy of now forward one month at a time, so the field changes on this instance
		// stay local to the method.
		Calendar c = Calendar.getInstance();
		int days = 0;
		// Counts days left through the 31st plus one for June 1. On May 31 the loop below never
		// runs and the result is 32 - 31 = 1.
		int currentMonthCount = 32 - c.get(Calendar.DAY_OF_MONTH);

		// Adds each full month from the current one through April and stops once the month reaches
		// May.
		while (c.get(Calendar.MONTH) != Calendar.JUNE - 1) {
			days += c.getActualMaximum(Calendar.DAY_OF_MONTH);
			c.add(Calendar.MONTH, 1);
		}

		days += currentMonthCount;

		return days;
	}
}
