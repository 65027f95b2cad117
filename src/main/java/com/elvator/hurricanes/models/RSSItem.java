/*
 * Holds one RSS entry's text fields, media type, enclosure URLs and captions, and orders entries
 * by publish date.
 */
package com.elvator.hurricanes.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RSSItem implements Comparable<RSSItem> {
	public String title;
	public String pubDate;
	public String link;
	public String description;
	// type of RSS item.
	public RSSMediaType type;
	public String thumbnail;

	// list of media urls and their captions.
	public List<String> enclosureUrls = new ArrayList<String>(15);
	public List<String> captions = new ArrayList<String>(15);
	public String mediaUrl;
	public String enclosureUrl;

	public enum RSSMediaType {
		ARTICLE, VIDEO, SLIDESHOW
	}

	public Date getPubDate() {
		Date date = null;

		if (pubDate != null) {
			// Locale.US keeps English day and month names parseable on any device locale.
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);

			try {
				date = format.parse(pubDate);
			} catch (ParseException e) {
				// A malformed string leaves date null, so callers and compareTo treat the item as
				// undated.
				e.printStackTrace();
			}
		}

		return date;
	}

	@Override
	public int compareTo(RSSItem other) {
		// An item without a parseable pubDate counts as older than any dated one.
		Date date = getPubDate(), otherDate = other.getPubDate();
		if(date == null || otherDate == null) {
			// Null maps to 0 and a date to 1, so undated versus dated gives -1 and two undated
			// items tie.
			return (date == null ? 0 : 1) - (otherDate == null ? 0 : 1);
		}
		return date.compareTo(otherDate);
	}
}
