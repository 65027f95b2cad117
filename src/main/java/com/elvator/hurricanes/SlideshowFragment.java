/*
 * Shows one RSS item's enclosure images as slides, one at a time, with a counter, a caption, prev
 * and next buttons, horizontal swipes and a share button. The item comes from setRSSItem, before
 * or after the view exists, or from the first item of an RSSLoader's result. position indexes the
 * parallel enclosureUrls and captions lists. Each slide is downloaded by ImageLoader and shown as
 * a base64 data URI in a new WebView. If the download fails, the WebView loads the URL directly.
 * The host activity must be a MainActivity, and adManager and analyticsPart must be set before the
 * buttons are used.
 */
package com.elvator.hurricanes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.hurricanes.models.RSSItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class SlideshowFragment extends Fragment implements View.OnTouchListener {
	private FrameLayout frame;
	private WebView slide;
	private TextView titleView, captionView, numbersView;
	protected View prevButton, nextButton;
	private ImageView imageView;
	private ImageButton shareButton;
	private ImageLoader imageLoader;
	private ProgressBar progress;
	private RSSItem item;
	private RSSLoader loader;
	private int position, scale;
	private Bitmap currentImage;
	private MainActivity activity;
	
	protected GestureDetector swipeDetector;
    protected int swipeMinDistance;
    protected int swipeThresholdVelocity;
    
    public String analyticsPart;
    public AdManager adManager;
    
    
    public @Override void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = (MainActivity) activity;
    }
	
	public @Override View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.slideshow_frag, container, false);
		
		// Initial WebView zoom in percent, scaled by screen density; for example, density 2.0
		// gives 100 * 2.0 * 248 / 400 = 124.
		scale = (int) (100 * getResources().getDisplayMetrics().density * 248 / 400);
		
		// The system touch slop and minimum fling velocity serve as the swipe distance and speed
		// thresholds in onFling.
		final ViewConfiguration vc = ViewConfiguration.get (getActivity());
        swipeMinDistance = vc.getScaledTouchSlop();
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
        swipeDetector = new GestureDetector(new SwipeDetector());
        root.setOnTouchListener(this);
		
        progress = (ProgressBar) root.findViewById(R.id.slideshow_progress);
		titleView = (TextView) root.findViewById(R.id.slideshow_title);
		numbersView = (TextView) root.findViewById(R.id.slideshow_numbers);
		captionView = (TextView) root.findViewById(R.id.slideshow_caption);
		frame = (FrameLayout) root.findViewById(R.id.slideshow_frame);
		prevButton = root.findViewById(R.id.slideshow_prev);
		nextButton = root.findViewById(R.id.slideshow_next);
		shareButton = (ImageButton) root.findViewById(R.id.shareButton);
		
		// Writes the current slide as a quality-100 JPEG to a private file and offers it through a
		// chooser, with a FileProvider URI and read permission. If no slide has been decoded yet,
		// currentImage is null, so compress throws inside the try and the share stops there.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String filename = "image.jpg";
				Bitmap bitmap = currentImage;
				
				try {
	                // The bitmap is written under a fixed name, so each share overwrites the
	                // previous file. It stays private; the receiving app is granted its URI.
	                FileOutputStream ostream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
	                ostream.close();
	            } catch(Exception e) {
	                e.printStackTrace();
	                return;
	            }
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	            shareIntent.setType("image/*");
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.data.station + " Hurricane app information");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.data.imageShare);
	            
	            File fileWithinMyDir = getActivity().getFileStreamPath(filename);
	            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), MapViewerActivity.FILE_PROVIDER, fileWithinMyDir));
	            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            
	            startActivityForResult(Intent.createChooser(shareIntent, "Share via"), 0);
			}
        });
		
		// The bounds checks keep position within 0 to size - 1; each move refreshes the ad and
		// records a page view.
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(position > 0) {
					adManager.refreshAd();
					activity.trackPageView(analyticsPart+"_Slideshow_"+item.title);
					position--;
					loadCurrentSlide();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(position < item.enclosureUrls.size()-1) {
					adManager.refreshAd();
					activity.trackPageView(analyticsPart+"_Slideshow_"+item.title);
					position++;
					loadCurrentSlide();
				}
			}
		});
		
		// Fills the view for an item that was handed over before the view existed.
		if(item != null) {
			populate();
		}
		
		return root;
	}
	
	public @Override void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
	}
	
	/**
	 * Detaches the consumer so the loader's result does not reach setRSSItem after the fragment
	 * has stopped.
	 */
	public @Override void onStop() {
		super.onStop();
		
		if(loader != null)
			loader.removeConsumer(consumer);
	}
	
	/**
	 * Without a view the item is only stored, and onCreateView populates it later.
	 */
	public void setRSSItem(RSSItem item) {
		this.item = item;
		
		if(getView() != null && item != null) {
			populate();
		}
	}
	
	public void setRSSLoader(RSSLoader loader) {
		this.loader = loader;
		loader.addConsumer(consumer);
	}
	
	/**
	 * Takes the first item of a loaded feed as the slideshow; a failure or an empty list changes
	 * nothing.
	 */
	private RSSConsumer consumer = new RSSConsumer() {
		public @Override void onRSSFailure() {
			
		}

		public @Override void onRSSLoaded(List<RSSItem> items) {
			if(items.size() > 0) {
				setRSSItem(items.get(0));
			}
		}
	};
	
	private void populate() {
		if(item != null) {
			titleView.setText(Html.fromHtml(item.title));
			
			// Every new item restarts at the first slide.
			position = 0;
			// An item without enclosures has no slide to load.
			if(item.enclosureUrls.size() > 0) {
				loadCurrentSlide();
			}
		}
		else {
			clearView();
		}
	}
	
	private void clearView() {
		titleView.setText("");
		progress.setVisibility(View.VISIBLE);
		numbersView.setText("");
		captionView.setText("");
		imageView.setImageDrawable(null);
	}
	
	private void loadCurrentSlide() {
		// Shows a counter such as "2/5" for the third of five... rather, for position 1 of five
		// enclosures.
		String html = (position+1)+"/"+item.enclosureUrls.size();
		numbersView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
		captionView.setText(Html.fromHtml(item.captions.get(position)));
		
		// Cut the caption down to four lines
		if(captionView.getLineCount() > 4) {
			// getLineEnd(3) is the end offset of the fourth line. The text is cut three characters
			// before it and "..." is appended, so the length stays the same; a fourth line ending
			// at 180 keeps 177 characters plus "...".
			int endIndex = captionView.getLayout().getLineEnd(3);
			String newText = captionView.getText().subSequence(0, endIndex-3)+"...";
			captionView.setText(newText);
		}
		
		// Shows the spinner and hides the old WebView until the new page finishes. Any earlier
		// download is cancelled so that a slow earlier slide cannot replace this one.
		progress.setVisibility(View.VISIBLE);
		if(slide != null) {
			slide.setVisibility(View.INVISIBLE);
		}
		if(imageLoader != null) {
			imageLoader.cancel(true);
		}
		imageLoader = (ImageLoader) (new ImageLoader()).execute(item.enclosureUrls.get(position));
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		return swipeDetector.onTouchEvent(event);
	}
	
	class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Taking the down event keeps the later events of the gesture coming to onTouch.
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	// A leftward swipe, where the start x exceeds the end x, goes to the next slide,
            	// and a rightward swipe goes back. Both must pass the distance and velocity
            	// thresholds. Exceptions, such as a null start event, are swallowed.
            	if(e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
            		nextButton.performClick();
                } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                	prevButton.performClick();
                }
            }
            catch(Exception e) {
            }
            return false;
        }
    }
	
	/**
	 * Set once a download has succeeded; until then onPageFinished leaves the WebView hidden.
	 */
	private boolean hasData = false;
	private void createWebView() {
		// A fresh WebView is made for every loaded slide, and the old one is taken out of the
		// frame and destroyed so only one is shown.
		if(slide != null) {
			frame.removeView(slide);
			slide.destroy();
		}
		
		slide = new WebView(getActivity());
		slide.getSettings().setLoadWithOverviewMode(true);
		slide.setInitialScale(scale);
		slide.getSettings().setBuiltInZoomControls(true);
		slide.setBackgroundColor(Color.TRANSPARENT);
		// Starts the new WebView on an empty page so that it has a document before the slide HTML
		// arrives.
		slide.loadDataWithBaseURL(null, "", "text/html", null, null);
		slide.setWebViewClient(new WebViewClient() {
			public @Override void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// The WebView is shown only when the fragment is visible and a slide has been
				// downloaded.
				if(hasData && isVisible() && slide != null) {
					slide.setVisibility(View.VISIBLE);
					progress.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		frame.addView(slide, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	private class ImageLoader extends AsyncTask<String, Void, Boolean> {
		private String url, mimeType;
		private byte[] data;

		/**
		 * Reads the whole response into memory in 8 KB chunks and records the content type for the
		 * data URI; any exception returns false.
		 */
		protected @Override Boolean doInBackground(String... a) {
			try {
				url = a[0];
				URL u = new URL(url);
				URLConnection c = u.openConnection();
				mimeType = c.getContentType();
				InputStream in = c.getInputStream();

				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
					byte[] b = new byte[8192];
					int result = 0;
					
					while((result = in.read(b, 0, b.length)) != -1) {
						out.write(b, 0, result);
					}

					data = out.toByteArray();
				}
				finally {
					in.close();
				}

				return true;
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return false;
		}
		
		protected @Override void onPostExecute(Boolean result) {
			if(getView() == null || isCancelled()) {
				// even we have been canceled, we still execute onPostExecute() on the UI thread,
				// so just check for that...
				return;
			}
			
			if(result && getView() != null) {
				createWebView();
				hasData = true;
				
				// The decoded bitmap is kept for sharing, and the raw bytes are embedded as base64
				// in a centred img tag.
				currentImage = BitmapFactory.decodeByteArray(data, 0, data.length);
				String data64 = Base64.encodeToString(data, Base64.DEFAULT);
				
				String html = "<center><img src=\"data:"+mimeType+";base64,"+data64+"\" /></center>";
				slide.loadDataWithBaseURL(null, html, "text/html", null, null);
			}
			else {
				// When the download failed, the WebView tries the URL itself, creating a WebView
				// first if none exists yet.
				if(slide == null) {
					createWebView();
				}
				slide.loadUrl(url);
			}
		}
	}
}
