/*
 * Holds a Twitter account's screen name and real name.
 */
package com.elvator.hurricanes;

public class TwitterAccount {
	public String screenName, realName;
	
	public TwitterAccount(String sn, String rn) {
		screenName = sn;
		realName = rn;
	}
}
