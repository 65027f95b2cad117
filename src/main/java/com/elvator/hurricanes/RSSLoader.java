/*
 * Downloads one feed URL in the background and parses it into RSSItems, all tagged with the
 * loader's media type. It then reports to its consumers on the UI thread. The success flag, set
 * only after parsing finishes, decides whether each consumer gets onRSSLoaded or onRSSFailure.
 * Consumers are held weakly, so one that has been garbage collected is skipped. More consumers can
 * be added after construction.
 */
package com.elvator.hurricanes;

import android.os.AsyncTask;

import com.elvator.hurricanes.models.RSSItem;
import com.elvator.hurricanes.models.RSSItem.RSSMediaType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Background task for loading RSS data; consumer callbacks
 * are executed from UI thread.
 *
 */
public class RSSLoader extends AsyncTask<String, Integer, List<RSSItem>> {
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
	 * first has finished.
	 */
	protected boolean success;
	/**
	 * Weak references, so the loader does not keep a fragment alive; every access to the list is
	 * synchronized on this loader.
	 */
	protected volatile List<WeakReference<RSSConsumer>> consumerRefs;
	public RSSMediaType feedType;

	public RSSLoader(RSSConsumer consumer, RSSMediaType feedType) {
		super();
		consumerRefs = new ArrayList<WeakReference<RSSConsumer>>(3);
		this.feedType = feedType;
		
		addConsumer(consumer);
	}
	
	public void addConsumer(RSSConsumer consumer) {
		synchronized(this) {
			consumerRefs.add(new WeakReference<RSSConsumer>(consumer));
		}
	}
	
	public void removeConsumer(RSSConsumer consumer) {
		synchronized(this) {
			for(int i=0; i<consumerRefs.size(); i++) {
				if(consumerRefs.get(i).get() == consumer) {
					consumerRefs.remove(i);
				}
			}
		}
	}
	
	/**
	 * Only args[0] is read. Any exception from connecting or parsing returns null and leaves
	 * success false, and the stream is closed in finally even when parsing throws.
	 */
	protected @Override List<RSSItem> doInBackground(String... args) {
		try {
			List<RSSItem> items = null;
			
			InputStream is = (new URL(args[0])).openStream();
			try {
				items = RSSLoader.parse(is, feedType);
			} finally {
				is.close();
			}
			
			success = true;
			
			return items;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Calls the callbacks while holding the lock, so a callback runs with the consumer list
	 * locked.
	 */
	protected void onPostExecute(List<RSSItem> result) {
		synchronized(this) {
			for(int i=0; i<consumerRefs.size(); i++) {
				RSSConsumer consumer = consumerRefs.get(i).get();
				if(consumer != null) {
					if(success) {
						consumer.onRSSLoaded(result);
					}
					else {
						consumer.onRSSFailure();
					}
				}
			}
		}
	}
	
	/**
	 * Must be called on a START_TAG; it collects the text up to that tag's closing event. At each
	 * non-text event the collected text is trimmed and one space added. For example, <title>Storm
	 * <b>Ike</b> nears</title> gives "Storm Ike  nears". The two literal entity strings are then
	 * replaced as written.
	 */
	public static String getNextInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		int event = parser.getEventType();
		if(event != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Invalid place to start getNextInnerXml");
		}
		
		String current = parser.getName();
		
		String total = "";
		while(event != XmlPullParser.END_TAG || parser.getName() != current) {
			if(event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Reached the end without closing the tag.");
			}
			if(event == XmlPullParser.TEXT) {
				total += parser.getText();
			}
			else {
				total = total.trim()+" ";
			}
			event = parser.next();
		}
		
		return total.trim().
				replace("&#150;", " - ").
				replace("&#146;", "'");
	}
	
	/**
	 * Items begin at an item start tag and are added at its end tag. Tags seen before the first
	 * item, such as the channel's own title, are ignored because current is still null.
	 */
	public static List<RSSItem> parse(InputStream is, RSSMediaType feedType) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, null);

		List<RSSItem> articles = new ArrayList<RSSItem>(20);
		RSSItem current = null;

		int event = parser.getEventType();
		while(event != XmlPullParser.END_DOCUMENT) {
			if(event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				
				if(tag.equals("item")) {
					current = new RSSItem();
				}
				else if(current != null) {
					if(tag.equals("title")) {
						current.title = getNextInnerXml(parser);
					}
					else if(tag.equals("link")) {
						// nextText reads plain text only, unlike the fields read with
						// getNextInnerXml.
						current.link = parser.nextText();
					}
					else if(tag.equals("enclosure")) {
						// The first enclosure becomes the item's main enclosureUrl, and every
						// enclosure adds its URL and caption ("" when it has none) at the same
						// index of the two lists.
						String encloseUrl = parser.getAttributeValue(null, "url");
						if(current.enclosureUrl == null) {
							current.enclosureUrl = encloseUrl;
						}
						
						current.enclosureUrls.add(encloseUrl);
						String caption = parser.getAttributeValue(null, "caption");
						current.captions.add(caption != null ? caption : "");
					}
					else if(tag.equals("description")) {
						current.description = getNextInnerXml(parser);
					}
					else if(tag.equals("pubDate")) {
						current.pubDate = getNextInnerXml(parser);
					}
					else if(tag.equals("media:content")) {
						current.mediaUrl = parser.getAttributeValue(null, "url");
					}
					else if(tag.equals("media:thumbnail")) {
						current.thumbnail = parser.getAttributeValue(null, "url");
					}
					
					// Fall back to the enclosure when no thumbnail is given
					if(current.thumbnail == null) {
						current.thumbnail = current.enclosureUrl;
					}
					
					current.type = feedType;
				}
			}
			else if(event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				articles.add(current);
			}
			
			event = parser.next();
		}
		
		return articles;
	}
}
