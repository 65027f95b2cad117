/*
 * Robolectric tests of the first screen. Two helpers find the fragment in frag_holder and the
 * adapter of the main list. Each test launches against a Station, sometimes holding or replacing
 * its responses. The tests then check the forecast rows, the alerts for no network or no reachable
 * station, the no-threat panel's buttons, and the radar page with Back.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.hurricanes.models.CountdownItem;
import com.elvator.hurricanes.models.MapItem;
import com.elvator.hurricanes.models.NoThreatItem;
import com.elvator.hurricanes.models.ThreatMeterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	static Fragment shown(MainActivity activity) {
		// The fragment currently in the main holder; callers cast it to the kind they expect.
		return activity.getSupportFragmentManager().findFragmentById(R.id.frag_holder);
	}

	static ListAdapter forecastRows(MainActivity activity) {
		// The adapter of the forecast list; callers read rows by position.
		return ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
	}

	@Test
	public void launchShowsTheForecastFilledFromTheStation() throws Exception {
		try (Station station = new Station()) {
			MainActivity activity = Station.launched();
			assertTrue(shown(activity) instanceof ForecastFragment);
			assertEquals("Tropical Storm Alpha may bring heavy rain to the coast this weekend.",
					((TextView) activity.findViewById(R.id.threat_copy_view)).getText().toString());
			ListAdapter rows = forecastRows(activity);
			assertTrue(rows.getItem(0) instanceof ThreatMeterItem);
			List<String> maps = new ArrayList<String>();
			for (int i = 0; i < rows.getCount(); i++) {
				if (rows.getItem(i) instanceof MapItem) {
					maps.add(((MapItem) rows.getItem(i)).map.title);
				}
			}
			// Map titles must appear in exactly this order among the rows.
			assertEquals(List.of("Tropical Outlook", "Storm Alpha", "Satellite"), maps);
		}
	}

	@Test
	public void slowStormsLeaveTheScreenThreadRunningAndStillShowTheirMaps() throws Exception {
		try (Station station = new Station()) {
			CountDownLatch storms = new CountDownLatch(1);
			// Registers a latch for /storms.json in the station's held map; the test counts it
			// down only after the threat copy has arrived.
			station.held.put("/storms.json", storms);
			MainActivity activity = Station.launch().get();
			// The threat copy arriving while storms are still held shows that the other loads
			// don't wait for storms.
			Station.waitFor(() -> activity.data.threatCopy != null);
			Station.run(500);
			storms.countDown();
			Station.waitForScreen(activity);
			// Row 4 is the storm's map once storms arrive late, the same position MapViewerTest
			// uses.
			assertEquals("Storm Alpha", ((MapItem) forecastRows(activity).getItem(4)).map.title);
		}
	}

	@Test
	public void offlineLaunchAlertsAndOkCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity manager report that the device is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		alertShowsAndOkCloses(Station.launch().get(), "You must be connected to the internet to use this application.");
	}

	@Test
	public void unreachableStationAlertsAndOkCloses() throws Exception {
		// No Station is opened here, and the test waits for the alert that follows the failed
		// requests.
		MainActivity activity = Station.launch().get();
		Station.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		alertShowsAndOkCloses(activity, "Unable to retrieve data from the server.");
	}

	/** The latest alert has the given message, and its Ok finishes the activity. */
	static void alertShowsAndOkCloses(MainActivity activity, String message) throws InterruptedException {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		// Still running before the tap shows that the alert alone doesn't close the activity.
		assertFalse(activity.isFinishing());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Lets posted work run before isFinishing is checked.
		Station.run(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noThreatPanelSharesAndOpensTheStoreAndCountsDownOutOfSeason() throws Exception {
		try (Station station = new Station()) {
			// Threat 0 with empty copy and no storms brings up the no-threat panel.
			station.replaced.put("/threat.json", "[{\"threat\": 0, \"threatCopy\": \"\"}]");
			station.replaced.put("/storms.json", "[]");
			MainActivity activity = Station.launched();
			ListAdapter rows = forecastRows(activity);
			int month = Calendar.getInstance().get(Calendar.MONTH);
			// Calendar months are zero-based constants, so this covers June through November. Each
			// run checks only the branch for the current month.
			if (month >= Calendar.JUNE && month <= Calendar.NOVEMBER) {
				assertTrue(rows.getItem(0) instanceof ThreatMeterItem);
			} else {
				assertTrue(rows.getItem(0) instanceof CountdownItem);
				// The expected days come from a fresh CountdownItem, so both sides count from the
				// same day.
				assertEquals(Integer.toString(new CountdownItem().getDays()),
						((TextView) activity.findViewById(R.id.countdown_days)).getText().toString());
			}
			assertTrue(rows.getItem(1) instanceof NoThreatItem);

			activity.findViewById(R.id.threat_share).performClick();
			// getNextStartedActivity hands back started intents in order, so the share intent is
			// read before the download tap starts another.
			Intent share = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals(activity.data.share, share.getStringExtra(Intent.EXTRA_TEXT));
			activity.findViewById(R.id.threat_download).performClick();
			assertEquals("market://details?id=com.example.welv.weather",
					shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void radarOpensTheConfigPageAndBackReturns() throws Exception {
		try (Station station = new Station()) {
			MainActivity activity = Station.launched();
			activity.findViewById(R.id.threat_button).performClick();
			Station.run(100);
			// The cast needs the shown fragment's root view to be a WebView.
			WebView web = (WebView) shown(activity).getView();
			assertEquals("http://localhost:8765/pages/radar.html", shadowOf(web).getLastLoadedUrl());
			// Back from the radar page returns to the forecast instead of finishing the activity.
			activity.onBackPressed();
			Station.run(100);
			assertTrue(shown(activity) instanceof ForecastFragment);
			assertFalse(activity.isFinishing());
		}
	}
}
