/*
 * Callback pair an RSSLoader calls: items on success, or failure.
 */
package com.elvator.hurricanes;

import com.elvator.hurricanes.models.RSSItem;

import java.util.List;

public interface RSSConsumer {
	public void onRSSFailure();
	
	public void onRSSLoaded(List<RSSItem> items);
}
