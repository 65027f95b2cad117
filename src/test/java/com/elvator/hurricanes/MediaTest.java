/*
 * Drives the News tab of the app end to end under Robolectric, against the local Station server on
 * port 8765. The tests check the merged feed list, a broken feed, and opening an article, a video
 * and a slideshow. news() launches the app and stores the activity and list view in fields that
 * open() and text() then read, so every test calls news() first. Each test holds its Station in a
 * try-with-resources block, so the server stops even when an assertion fails.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvator.hurricanes.models.RSSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private MainActivity activity;
	private ListView list;

	/** Launches the app, opens the News tab and waits for its list. */
	private List<RSSItem> news() throws InterruptedException {
		// launched() returns only once R.id.main is visible, so the News button exists by the time
		// it is clicked.
		activity = Station.launched();
		activity.findViewById(R.id.news_btn).performClick();
		// The 100 ms of looper clock let the click's fragment change take effect before
		// LaunchTest.shown looks for the visible fragment.
		Station.run(100);
		final MediaListFragment fragment = (MediaListFragment) LaunchTest.shown(activity);
		// The adapter appears only once the feeds have loaded; waitFor gives up with "timed out"
		// after 300 rounds of 100 ms, which is 30 s of clock.
		Station.waitFor(() -> fragment.getListAdapter() != null);
		list = fragment.getListView();
		// Hands back the fragment's own item list in its display order, which the title assertions
		// compare against.
		return fragment.mediaItems;
	}

	/**
	 * Clicks every row whose title matches, passing the position as both position and id. If
	 * nothing matches, nothing is clicked and the later assertions fail.
	 */
	private void open(String title) throws InterruptedException {
		for (int i = 0; i < list.getCount(); i++) {
			if (((RSSItem) list.getItemAtPosition(i)).title.equals(title)) {
				list.performItemClick(null, i, i);
			}
		}
		// Gives the click 200 ms of clock to bring up the article, slideshow or video screen.
		Station.run(200);
	}

	/**
	 * Reads a TextView of the current activity as a String; a missing id makes getText throw a
	 * NullPointerException.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newsMergesTheThreeFeedsNewestFirstEachRowWithItsOverlay() throws Exception {
		try (Station station = new Station()) {
			List<RSSItem> items = news();
			List<String> titles = new ArrayList<String>();
			for (RSSItem item : items) {
				titles.add(item.title);
			}
			// The six titles come from the three stub feeds, merged into one list with the newest
			// first rather than grouped by feed.
			assertEquals(List.of("Storm Alpha strengthens in the Gulf", "Video: Storm Alpha forecast update",
					"Photos: Storm Alpha from space", "Coastal parishes open sandbag sites",
					"Video: Hurricane hunters fly into the storm", "Photos: Viewers prepare for the season"), titles);
			// The first three rows are an article, a "Video:" item and a "Photos:" item, so index
			// i of this array is the overlay that row i must show.
			int[] overlays = { R.drawable.article_overlay, R.drawable.video_overlay, R.drawable.news_overlay };
			for (int i = 0; i < 3; i++) {
				// getView is called directly with no recycled view, so each row is inflated fresh
				// and its overlay is read without scrolling.
				ImageView overlay = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.media_overlay);
				assertEquals(overlays[i], shadowOf(overlay.getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void aBrokenFeedLeavesTheOtherFeedsItems() throws Exception {
		try (Station station = new Station()) {
			// The news_videos feed is cut off mid-item. Both "Video:" titles then disappear from
			// the expected list while the other feeds' items keep their order, so a parse failure
			// drops only that one feed.
			station.replaced.put("/feeds/news_videos.xml", "<rss><channel><item><title>Cut off");
			List<String> titles = new ArrayList<String>();
			for (RSSItem item : news()) {
				titles.add(item.title);
			}
			assertEquals(List.of("Storm Alpha strengthens in the Gulf", "Photos: Storm Alpha from space",
					"Coastal parishes open sandbag sites", "Photos: Viewers prepare for the season"), titles);
		}
	}

	@Test
	public void articleOpensWithItsTitleDateAndText() throws Exception {
		try (Station station = new Station()) {
			news();
			open("Coastal parishes open sandbag sites");
			assertTrue(LaunchTest.shown(activity) instanceof ArticleFragment);
			assertEquals("Coastal parishes open sandbag sites", text(R.id.article_title));
			// The pubDate is expected in month-name, two-digit-day, year form, e.g. "August 09,
			// 2026".
			assertEquals("August 09, 2026", text(R.id.article_date));
			// The description is trimmed before comparing, so surrounding whitespace from the
			// layout or the feed does not matter.
			assertEquals("Coastal parishes open sandbag sites. WELV hurricane coverage.", text(R.id.article_description).trim());
		}
	}

	@Test
	public void videoPlaysThePreRollThenTheVideo() throws Exception {
		try (Station station = new Station()) {
			news();
			open("Video: Storm Alpha forecast update");
			// A video row starts a separate activity instead of showing a fragment, so the test
			// builds VideoActivity from the captured intent.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
			assertEquals("http://localhost:8765/videos/preroll.mp4", player.getVideoURIString());
			// Firing the completion listener by hand stands for the pre-roll ending; the player
			// must then switch to the item's own video and be in START state.
			player.getOnCompletionListener().onCompletion(null);
			assertEquals("http://localhost:8765/videos/alpha-update.mp4", player.getVideoURIString());
			assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		}
	}

	@Test
	public void slideshowMovesThroughItsSlidesAndCaptions() throws Exception {
		try (Station station = new Station()) {
			news();
			open("Photos: Storm Alpha from space");
			assertTrue(LaunchTest.shown(activity) instanceof SlideshowFragment);
			// A fresh slideshow opens on its first slide, numbered as position/count.
			assertEquals("1/3", text(R.id.slideshow_numbers));
			assertEquals("Storm Alpha over the Gulf.", text(R.id.slideshow_caption));
			int[] title = new int[2];
			activity.findViewById(R.id.slideshow_title).getLocationInWindow(title);
			// A drag starting at x 250, then 150, then 50, at 0, 50 and 100 ms, moves 200 px left.
			// It is placed 2 px below the top of the title row, and the test then expects slide 2.
			int[] swipeLeft = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
			for (int i = 0; i < 3; i++) {
				activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, swipeLeft[i], 250 - i * 100, title[1] + 2, 0));
			}
			assertEquals("2/3", text(R.id.slideshow_numbers));
			// Two "next" clicks from slide 2 still end on "3/3", so "next" does not go past the
			// last slide.
			activity.findViewById(R.id.slideshow_next).performClick();
			activity.findViewById(R.id.slideshow_next).performClick();
			assertEquals("3/3", text(R.id.slideshow_numbers));
			assertEquals("Bands reach the coast.", text(R.id.slideshow_caption));
			activity.findViewById(R.id.slideshow_prev).performClick();
			assertEquals("2/3", text(R.id.slideshow_numbers));
			assertEquals("The eye on Tuesday morning.", text(R.id.slideshow_caption));
			ViewGroup frame = (ViewGroup) activity.findViewById(R.id.slideshow_frame);
			// The share step waits until the frame holds more than one child view.
			Station.waitFor(() -> frame.getChildCount() > 1);
			MapViewerTest.share(activity, R.id.shareButton);
		}
	}

	@Test
	public void slideshowsWithoutADatePhotosOrCaptionsStillOpen() throws Exception {
		try (Station station = new Station()) {
			// The replaced slideshow feed has an item with no date, photos or caption, and a dated
			// item with one enclosure and no caption attribute.
			station.replaced.put("/feeds/news_slideshows.xml", "<rss><channel><item><title>No photos</title></item>"
					+ "<item><title>No caption</title><pubDate>Mon, 10 Aug 2026 08:15:00 -0400</pubDate>"
					+ "<enclosure url=\"http://localhost:8765/photos/photo1.png\"/></item></channel></rss>");
			List<RSSItem> items = news();
			// The undated item sorts after every dated item in the merged list.
			assertEquals("undated last", "No photos", items.get(items.size() - 1).title);
			open("No photos");
			assertEquals("No photos", text(R.id.slideshow_title));
			activity.onBackPressed();
			Station.run(100);
			// open() reads the list field, so it is fetched again from the list fragment shown
			// after going back.
			list = ((MediaListFragment) LaunchTest.shown(activity)).getListView();
			open("No caption");
			// One enclosure gives a count of "1/1", and a missing caption shows as an empty
			// string.
			assertEquals("1/1", text(R.id.slideshow_numbers));
			assertEquals("", text(R.id.slideshow_caption));
		}
	}
}
