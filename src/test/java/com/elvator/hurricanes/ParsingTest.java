/*
 * Checks the app's data parsing: DataManager's config and storm list loading, RSSLoader's feed
 * parsing, CountdownItem's day count and the date ordering of RSSItem. Tests that fetch config use
 * the Station server and call doInBackground directly on the test thread, so no asynchronous
 * waiting is needed. The feed, countdown and date tests need no server.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvator.hurricanes.models.CountdownItem;
import com.elvator.hurricanes.models.RSSItem;
import com.elvator.hurricanes.models.RSSItem.RSSMediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
	private static final String CONFIG_URL = "http://localhost:8765/config.json";

	@Test
	public void configLoadsAndAnyMissingKeyIsAFailure() throws Exception {
		try (Station station = new Station()) {
			DataManager data = new DataManager(null);
			// A full, valid config returns SUCCESS and fills fields such as prepVideosUrl,
			// marketApps and twitterAccounts.
			assertEquals(JSONLoader.SUCCESS, data.doInBackground(CONFIG_URL));
			assertEquals("http://localhost:8765/feeds/prepare_videos.xml", data.prepVideosUrl);
			assertEquals("com.example.welv.news", data.marketApps[1].packageName);
			assertEquals("WELV News", data.twitterAccounts.get(1).realName);

			String config = new String(Files.readAllBytes(Paths.get("stubs/station/config.json")), StandardCharsets.UTF_8);
			// Renaming the first "irad" key leaves the config without that key, and that alone
			// must turn the load into FAILURE.
			station.replaced.put("/config.json", config.replaceFirst("\"irad\"", "\"iradar\""));
			assertEquals(JSONLoader.FAILURE, new DataManager(null).doInBackground(CONFIG_URL));
		}
	}

	@Test
	public void stormMapsGoRightAfterTheFirstMap() throws Exception {
		try (Station station = new Station()) {
			DataManager data = new DataManager(null);
			data.doInBackground(CONFIG_URL);
			// An empty storm array leaves hasStorms false and keeps only the two maps the config
			// defines.
			data.new StormsLoader().parseResponse("[]");
			assertFalse(data.hasStorms);
			assertEquals(2, data.maps.size());

			// Two storms are inserted straight after the first map. They may land at indexes 1 and
			// 2 in either order, which is why containsAll is used. The config's second map shifts
			// to index 3, and firstJsonMapIndex must follow it.
			data.new StormsLoader().parseResponse("[{\"title\": \"A\", \"url\": \"a\"}, {\"title\": \"B\", \"url\": \"b\"}]");
			assertTrue(data.hasStorms);
			List<String> titles = new ArrayList<String>();
			for (com.elvator.hurricanes.models.Map map : data.maps) {
				titles.add(map.title);
			}
			assertEquals("Tropical Outlook", titles.get(0));
			assertTrue(titles.subList(1, 3).containsAll(List.of("A", "B")));
			assertEquals("Satellite", titles.get(data.firstJsonMapIndex));
		}
	}

	@Test
	public void feedItemsTakeEnclosuresCaptionsThumbnailsAndTheFeedsType() throws Exception {
		String rss = "<rss xmlns:media=\"m\"><channel><title>Feed</title>"
				+ "<item><title>One</title><pubDate>Mon, 10 Aug 2026 08:15:00 -0400</pubDate>"
				+ "<enclosure url=\"e1\" caption=\"first\"/><enclosure url=\"e2\" caption=\"second\"/></item>"
				+ "<item><title>Two</title><enclosure url=\"e3\"/><media:thumbnail url=\"t\"/><media:content url=\"v\"/></item>"
				+ "</channel></rss>";
		// The media type is given by the caller and applies to every item, whatever each item's
		// elements are.
		List<RSSItem> items = RSSLoader.parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)), RSSMediaType.VIDEO);
		assertEquals(2, items.size());
		RSSItem one = items.get(0), two = items.get(1);
		assertEquals("One", one.title);
		assertEquals("e1", one.enclosureUrl);
		// Every enclosure is kept in document order; enclosureUrl holds the first one.
		assertEquals(List.of("e1", "e2"), one.enclosureUrls);
		assertEquals(List.of("first", "second"), one.captions);
		// With no media:thumbnail, the first enclosure becomes the thumbnail. Item two has one, so
		// "t" wins over e3.
		assertEquals("e1", one.thumbnail);
		assertEquals("t", two.thumbnail);
		assertEquals("v", two.mediaUrl);
		assertEquals(RSSMediaType.VIDEO, one.type);
		assertEquals(RSSMediaType.VIDEO, two.type);
	}

	@Test
	public void countdownCountsTheDaysToTheNextJuneFirst() {
		LocalDate today = LocalDate.now();
		LocalDate june = LocalDate.of(today.getYear(), 6, 1);
		// Using !isAfter counts June 1 itself as past, so on June 1 the target is June 1 of the
		// next year, 365 or 366 days away.
		if (!june.isAfter(today)) {
			june = june.plusYears(1);
		}
		assertEquals(ChronoUnit.DAYS.between(today, june), new CountdownItem().getDays());
	}

	@Test
	public void itemsOrderByTheirDates() {
		List<RSSItem> items = new ArrayList<RSSItem>();
		// The offsets are honoured: 12:00 +0000 is 08:00 -0400, which falls before 09:00 -0400 on
		// the same day. Ascending order is therefore 9 Aug, then 12 Aug 12:00 UTC, then 12 Aug
		// 09:00 -0400.
		for (String date : new String[] { "Sun, 09 Aug 2026 16:30:00 -0400", "Wed, 12 Aug 2026 09:00:00 -0400",
				"Wed, 12 Aug 2026 12:00:00 +0000" }) {
			RSSItem item = new RSSItem();
			item.pubDate = date;
			items.add(item);
		}
		Collections.sort(items);
		assertEquals("Sun, 09 Aug 2026 16:30:00 -0400", items.get(0).pubDate);
		assertEquals("Wed, 12 Aug 2026 09:00:00 -0400", items.get(2).pubDate);

		RSSItem broken = new RSSItem();
		// A date without the weekday, time and offset of the RSS form does not parse, and
		// getPubDate returns null.
		broken.pubDate = "12 August 2026";
		assertNull(broken.getPubDate());
	}
}
