/*
 * Shows the items of three RSS feeds (articles, videos and slideshows) as one list, choosing the
 * news or the prepare feed URLs by fragment type. load() starts one RSSLoader per feed and counts
 * them in waitingFeeds. Each success or failure callback adds any items to mediaItems and lowers
 * the count. When the count reaches zero, the merged list is sorted and handed to the adapter. A
 * click opens an article or slideshow fragment in frag_holder, or starts VideoActivity. load()
 * must run before any click, because it sets adManager and analyticsPart.
 */
package com.elvator.hurricanes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvator.hurricanes.models.RSSItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a list of media items, with click handling 
 *
 */
public class MediaListFragment extends ListFragment implements RSSConsumer {
	/**
	 * Picks which set of three feed URLs load() reads from DataManager.
	 */
	public static enum MediaFragmentType { NEWS, PREPARE }
	/**
	 * Row image sources: ENCLOSURE means the item's enclosureUrl and THUMBNAIL means its
	 * thumbnail.
	 */
	public static final int ENCLOSURE = 0;
	public static final int THUMBNAIL = 1;
	public MediaFragmentType type;
	
	/**
	 * Collects the items of every feed as each one arrives; a non-empty list makes load() start
	 * nothing.
	 */
	public List<RSSItem> mediaItems = new ArrayList<RSSItem>();
	String analyticsPart;
	
	public @Override View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_frag, container, false);
		
		return view;
	}
	
	public @Override void onResume() {
		super.onResume();
		
		// The adapter is set only after every feed has reported with at least one item, so until
		// then the spinner stays visible.
		if(this.getListAdapter() == null) {
			getView().findViewById(R.id.list_progress).setVisibility(View.VISIBLE);
		}
		else {
			getView().findViewById(R.id.list_progress).setVisibility(View.INVISIBLE);
		}
	}
	
	public AdManager adManager;
	/**
	 * Starts three background loads, one per media type, and adds one to waitingFeeds for each so
	 * that onRSSLoaded knows how many reports are still due.
	 */
	public void load(MediaFragmentType type, DataManager data, AdManager am) {
		this.type = type;
		adManager = am;
		
		if(mediaItems.size() <= 0) { // don't add twice!
			if(this.type == MediaFragmentType.NEWS) {
				analyticsPart = "NEWS";
				
				new RSSLoader(this, RSSItem.RSSMediaType.ARTICLE).execute(data.newsArticlesUrl);
				waitingFeeds++;
				new RSSLoader(this, RSSItem.RSSMediaType.VIDEO).execute(data.newsVideosUrl);
				waitingFeeds++;
				new RSSLoader(this, RSSItem.RSSMediaType.SLIDESHOW).execute(data.newsSlideshowsUrl);
				waitingFeeds++;
			}
			else if(this.type == MediaFragmentType.PREPARE) {
				analyticsPart = "PREPARE";
				
				new RSSLoader(this, RSSItem.RSSMediaType.ARTICLE).execute(data.prepArticlesUrl);
				waitingFeeds++;
				new RSSLoader(this, RSSItem.RSSMediaType.VIDEO).execute(data.prepVideosUrl);
				waitingFeeds++;
				new RSSLoader(this, RSSItem.RSSMediaType.SLIDESHOW).execute(data.prepSlideshowsUrl);
				waitingFeeds++;
			}
		}
	}
	
	/**
	 * Number of started feeds that have not yet reported; reaching zero triggers sorting and
	 * display.
	 */
	public int waitingFeeds = 0;
	
	/**
	 * A failed feed counts as a finished feed that brought no items, so the other feeds' items
	 * still show.
	 */
	public @Override void onRSSFailure() {
		onRSSLoaded(null);
	}
	
	/**
	 * Example: with three feeds where two bring 5 and 3 items and one fails, waitingFeeds goes 3,
	 * 2, 1, 0 and then the 8 items are sorted and shown.
	 */
	public @Override void onRSSLoaded(List<RSSItem> allItems) {
		if(allItems != null) {
			mediaItems.addAll(allItems);
		}
		Log.v("wdsu/XML", "Items loaded");
		waitingFeeds--;
		
		if(waitingFeeds == 0) {
			// The list is sorted by RSSItem's natural order and then reversed, so the order is the
			// reverse of compareTo.
			Collections.sort(mediaItems);
			Collections.reverse(mediaItems);
			
			// The view may already be destroyed when the last feed returns; the items then stay in
			// mediaItems but no adapter is set.
			if(getView() != null) {
				getView().findViewById(R.id.list_progress).setVisibility(View.GONE);
				if(mediaItems.size() > 0) {
					setListAdapter(createAdapter(mediaItems));
				}
				else {
					getView().findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	protected ArrayAdapter<RSSItem> createAdapter(List<RSSItem> allItems) {
		// Passes -1 as the resource id because getView inflates media_item itself and never uses
		// ArrayAdapter's default text view.
		return new Adapter(getActivity(), -1, allItems);
	}
	
	public class Adapter extends ArrayAdapter<RSSItem> {
		public Adapter(Context context, int textViewResourceId, List<RSSItem> objects) {
			super(context, textViewResourceId, objects);
		}
		
		public @Override View getView(int position, View convertView, ViewGroup parent) {			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses a recycled row when the list supplies one, so every field below must be reset
			// for the new item.
			View itemView = (convertView != null) ? convertView : inflater.inflate(R.layout.media_item, parent, false);
			
			RSSItem item = getItem(position);
			TextView title = (TextView) itemView.findViewById(R.id.media_title);
			TextView date = (TextView) itemView.findViewById(R.id.media_date);
			ImageView image = (ImageView) itemView.findViewById(R.id.media_image);
			// Clears the picture so a recycled row does not show the previous item's image while
			// the new one loads.
			image.setImageDrawable(null);
			ImageView overlay =  (ImageView) itemView.findViewById(R.id.media_overlay);
			
			title.setText(item.title);
			
			try {
				// Any exception from getPubDate or from formatting leaves the date blank instead
				// of breaking the row.
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
				date.setText(sdf.format(item.getPubDate()));
			}
			catch (Exception e) {
				date.setText("");
			}
			
			// If the image view's tag holds a BitmapLoader, it is cancelled so that a stale load
			// cannot land in a reused row.
			BitmapLoader thread = (BitmapLoader) image.getTag();
			if(thread != null) {
				thread.cancel(true);
			}
			
			int thumbnailStatus;
			
			// Articles use their thumbnail, and videos and slideshows use their enclosure. An item
			// of any other type also uses the enclosure and keeps whatever overlay the recycled
			// row last had.
			if(item.type == RSSItem.RSSMediaType.ARTICLE) {
				overlay.setImageResource(R.drawable.article_overlay);
				
				thumbnailStatus = THUMBNAIL;
			}
			else if(item.type == RSSItem.RSSMediaType.VIDEO) {
				overlay.setImageResource(R.drawable.video_overlay);
				
				thumbnailStatus = ENCLOSURE;
			}
			else if(item.type == RSSItem.RSSMediaType.SLIDESHOW) {
				overlay.setImageResource(R.drawable.news_overlay);
				
				thumbnailStatus = ENCLOSURE;
			}
			else {
				thumbnailStatus = ENCLOSURE;
			}
			
			String thumb = (thumbnailStatus == ENCLOSURE) ? item.enclosureUrl : item.thumbnail;
			// A missing URL shows the fallback icon at once; Picasso also shows it when a download
			// fails.
			if(thumb == null) {
				Resources res = MediaListFragment.this.getResources();
				image.setImageDrawable(res.getDrawable(R.drawable.fallback_icon));
			}
			else {
				Picasso.with(MediaListFragment.this.getActivity()).
					load(thumb).
					error(R.drawable.fallback_icon).
					into(image);
			}
			
			return itemView;
		}
	}
	
	/**
	 * Branches on the item type. Articles and slideshows hide this fragment and replace
	 * frag_holder, with a back-stack entry so that Back returns to the list. Videos start
	 * VideoActivity with the pre-roll and media URLs.
	 */
	public @Override void onListItemClick(ListView list, View view, int pos, long id) {
		MainActivity ma = (MainActivity) getActivity();
		RSSItem item = (RSSItem) getListAdapter().getItem(pos);
		
		if(item.type == RSSItem.RSSMediaType.ARTICLE) {
			adManager.refreshAd();
			ArticleFragment article = new ArticleFragment();
			ma.trackPageView(analyticsPart+"_Articles_"+item.title);
			article.setRSSItem(item);
			
			FragmentManager mgr = getFragmentManager();
			FragmentTransaction trn = mgr.beginTransaction();
			trn.hide(this);
			trn.replace(R.id.frag_holder, article);
			trn.addToBackStack(null);
			trn.commit();
		}
		else if(item.type == RSSItem.RSSMediaType.VIDEO) {
			ma.trackPageView(analyticsPart+"_Videos_"+item.title);
			Intent i = new Intent(getActivity(), VideoActivity.class);
			i.putExtra("pre_roll_url", ma.data.prerollVideo);
			i.putExtra("video_url", item.mediaUrl);
			startActivityForResult(i, 0);
		}
		else if(item.type == RSSItem.RSSMediaType.SLIDESHOW) {
			SlideshowFragment slideshow = new SlideshowFragment();
			ma.trackPageView(analyticsPart+"_Slideshows_"+item.title);
			adManager.refreshAd();
			slideshow.setRSSItem(item);
			// The slideshow gets the same ad manager and analytics prefix, since its prev and next
			// buttons use both.
			slideshow.adManager = adManager;
			slideshow.analyticsPart = analyticsPart;
			
			FragmentManager mgr = getFragmentManager();
			FragmentTransaction trn = mgr.beginTransaction();
			trn.hide(this);
			trn.replace(R.id.frag_holder, slideshow);
			trn.addToBackStack(null);
			trn.commit();
		}
	}
}
