/*
 * Shows one map, named by intent extras together with its image URL and ad unit id, in a zoomable
 * view that BitmapLoader fills asynchronously, and refreshes an ad below it. The share button
 * writes the shown bitmap to a private JPEG and passes it to a chooser through a FileProvider
 * content URI.
 */
package com.elvator.hurricanes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;

public class MapViewerActivity extends FragmentActivity {
	/** The authority of the FileProvider that hands shared images to the receiving app. */
	static final String FILE_PROVIDER = "com.elvator.hurricanes.fileprovider";

	private String url;
	private String dfpAdUnitId;
	private String name;
	private ImageButton shareButton;
	private AdManager adManager;
	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_viewer);
		adManager = new AdManager(this);
		Intent intent = this.getIntent();

		this.name = intent.getStringExtra(ForecastFragment.MAP_NAME);
		this.url = intent.getStringExtra(ForecastFragment.MAP_URL);
		this.dfpAdUnitId = intent.getStringExtra(ForecastFragment.MAP_DFP);

		final ZoomableImageView imageView = (ZoomableImageView) findViewById(R.id.zooom_map_image);
		
		// The transparent placeholder and identity matrix clear any earlier image and zoom before
		// BitmapLoader fills the view.
		imageView.setImageResource(android.R.color.transparent);
		imageView.setImageMatrix(new Matrix());
		new BitmapLoader(imageView).execute(this.url);
		ViewGroup adFrame = (ViewGroup) this
				.findViewById(R.id.ad_frame_map);
		adManager.refreshAd(adFrame, this.dfpAdUnitId);
		this.shareButton = (ImageButton) findViewById(R.id.share_phoot_viewer_button);
		this.shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bitmap bitmap;
				// One fixed name, so each share overwrites the previous file.
				String filename = "image.jpg";
				// While the load is pending, the transparent color drawable shows: nothing to share.
				if(!(imageView.getDrawable() instanceof BitmapDrawable)) {
					return;
				}
				bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
				FileOutputStream ostream;
				try {
					// private; the receiving app is granted a content URI to it
					ostream = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
					// JPEG at quality 100, the highest; the stream is closed before the URI is
					// built, so the file is complete when shared.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
					ostream.close();
				} catch (Exception e) {
					e.printStackTrace();
					// If writing fails, no share intent is sent.
					return;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Hurricane app information");
				shareIntent.putExtra(Intent.EXTRA_TEXT, MapViewerActivity.this.name);
				// The content URI maps through the provider's authority to the file just written
				// in internal storage.
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MapViewerActivity.this, FILE_PROVIDER, getApplicationContext().getFileStreamPath(filename)));
				// Grants the receiving app temporary read access to that URI.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(Intent.createChooser(shareIntent,"Share via"), 0);
			}
		});
		
		this.text = (TextView) findViewById(R.id.photo_map_name);
		this.text.setText(this.name);
	}
	
}
