/*
 * Plain holder pairing an app's display name with its package name.
 */
package com.elvator.hurricanes.models;

public class MarketApp {
	public String name;
	public String packageName;

	public MarketApp(String name, String packageName) {
		this.name = name;
		this.packageName = packageName;
	}
}
