/*
 * Tests MainActivity coming back. One test checks that its saved state holds the config JSON
 * exactly as served, and that an activity recreated from it without a network parses it again and
 * still alerts. The other checks that restarting after a stop keeps or clears the news list,
 * depending on a stored time in shared preferences.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ComingBackTest {
	@Test
	public void theSavedConfigIsParsedAgainOnRecreationAndOfflineItAlerts() throws Exception {
		try (Station station = new Station()) {
			ActivityController<MainActivity> controller = Station.launch();
			Station.waitForScreen(controller.get());
			Bundle state = new Bundle();
			controller.saveInstanceState(state);
			// The bundle must hold the config file's exact text, decoded with the platform's
			// default charset.
			assertEquals(new String(Files.readAllBytes(Paths.get("stubs/station/config.json"))), state.getString("data"));

			ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, the recreated activity can only get its values from the
			// bundle.
			shadowOf(cm).setActiveNetworkInfo(null);
			MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(state).start().get();
			// Values from the saved JSON show it was parsed again on create.
			assertEquals("http://localhost:8765/pages/live.html", recreated.data.livewireUrl);
			assertEquals(2, recreated.data.maps.size());
			LaunchTest.alertShowsAndOkCloses(recreated, "You must be connected to the internet to use this application.");
		}
	}

	@Test
	public void newsAndPrepareListsAreDroppedAfterMoreThanFiveMinutesAway() throws Exception {
		try (Station station = new Station()) {
			ActivityController<MainActivity> controller = Station.launch();
			MainActivity activity = Station.waitForScreen(controller.get());
			activity.findViewById(R.id.news_btn).performClick();
			Station.run(100);
			MediaListFragment news = (MediaListFragment) LaunchTest.shown(activity);
			// The news list must be filled before leaving, or the later emptiness check would
			// prove nothing.
			Station.waitFor(() -> news.mediaItems.size() == 6);

			controller.pause().stop();
			// Written between stop and restart so the restart reads this value. 290 s is under the
			// five minutes (300 s), so the list stays.
			awaySince(290);
			controller.restart();
			assertFalse(news.mediaItems.isEmpty());

			controller.stop();
			// 310 s is past 300 s, so the restart empties the list.
			awaySince(310);
			controller.restart();
			assertTrue(news.mediaItems.isEmpty());
		}
	}

	private static void awaySince(int seconds) {
		// Stores the key "time" as that many seconds before now; 1000L keeps the product in long.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putLong("time", System.currentTimeMillis() - seconds * 1000L).commit();
	}
}
