/*
 * Plain holder for a map's title, URL and width, set by the constructor.
 */
package com.elvator.hurricanes.models;

public class Map {
	public String title;
	public String url;
	public int width;
	
	public Map(String title, String url, int width) {
		this.title = title;
		this.url = url;
		this.width = width;
	}
}
