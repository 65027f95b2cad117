/*
 * Tests the map viewer. A map row's button starts MapViewerActivity, which loads the storm image,
 * shows its name and a banner, zooms and drags through ZoomableImageView, and shares the image
 * through a FileProvider content URI. touch builds multi-pointer events, and share reads the
 * shared image back as a receiving app would.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MapViewerTest {
	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come as x,y pairs, so n pointers need 2n values; with an odd count the last
		// value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 to n-1 match their indexes.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// downTime, eventTime, metaState and buttonState are 0, x and y precision are 1, and
		// deviceId, edgeFlags, source and flags are 0.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Taps share; the image that the chooser's intent hands on is looked up as the receiving app would. */
	static Intent share(Activity activity, int button) throws Exception {
		// FileProvider keeps its roots for the process, but each test has a data folder of its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so reflection has to open it before it can be cleared.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		activity.findViewById(button).performClick();
		// The started intent is a chooser; the share intent itself travels in its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		try (Cursor image = activity.getContentResolver().query(uri, null, null, null, null)) {
			image.moveToFirst();
			// A size above zero shows the provider serves a file that has content.
			assertTrue(image.getLong(image.getColumnIndex(OpenableColumns.SIZE)) > 0);
		}
		return share;
	}

	@Test
	public void mapRowOpensTheViewerThatZoomsAndSharesTheImage() throws Exception {
		try (Station station = new Station()) {
			MainActivity main = Station.launched();
			ListView rows = (ListView) main.findViewById(android.R.id.list);
			int stormRow = 4; // meter, threat text, radar, the first map, then the storm's
			rows.getAdapter().getView(stormRow, null, rows).findViewById(R.id.threat_map_button).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			CountDownLatch map = new CountDownLatch(1);
			// Holding the image lets the test tap share before any bitmap exists.
			station.held.put("/maps/storm-alpha.png", map);
			MapViewerActivity viewer = Robolectric.buildActivity(MapViewerActivity.class, intent).setup().get();
			ZoomableImageView image = (ZoomableImageView) viewer.findViewById(R.id.zooom_map_image);
			viewer.findViewById(R.id.share_phoot_viewer_button).performClick();
			assertNull("nothing to share before the image loads", shadowOf(viewer).getNextStartedActivity());
			map.countDown();
			Station.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
			assertEquals("Storm Alpha", ((TextView) viewer.findViewById(R.id.photo_map_name)).getText().toString());
			assertTrue(((ViewGroup) viewer.findViewById(R.id.ad_frame_map)).getChildAt(0) instanceof PublisherAdView);

			image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
			// The second finger goes down at index 1, which the pointer-index shift encodes into
			// the action.
			image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300));
			// The fingers spread from 200 px apart per axis to 300 and then 400, so the pinch more
			// than covers the 1.2 checked below.
			image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 350, 350));
			image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 400, 400));
			float[] values = new float[9];
			image.getImageMatrix().getValues(values);
			assertTrue(values[Matrix.MSCALE_X] > 1.2f);
			// Lifting index 1 leaves index 0, so ZoomableImageView keeps (0,0) as the drag origin.
			image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 400, 400));
			float x = values[Matrix.MTRANS_X];
			// A one-finger move of 30 in x from (0,0) with the pinch over adds exactly 30 to the
			// translation.
			image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 0));
			image.getImageMatrix().getValues(values);
			assertEquals(x + 30, values[Matrix.MTRANS_X], 0.01f);

			// The share text is the map's title.
			assertEquals("Storm Alpha", share(viewer, R.id.share_phoot_viewer_button).getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
