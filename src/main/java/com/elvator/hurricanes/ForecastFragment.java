/*
 * Shows the forecast screen as a list whose rows cannot be clicked. The rows are a threat meter or
 * a countdown, a threat text or no-threat card, a radar item, then one card per map in the
 * activity's DataManager. populate builds a fresh ThreatListAdapter from the stored threat values
 * and activity.data, and setThreat stores new values and repopulates when the fragment is visible.
 * getView inflates a layout per row type and binds it. Binding the meter row also hands its views
 * to the fields that ThreatAnimation writes each frame, so the bar grows from 0 to the threat
 * level while its number and colours step up.
 */
package com.elvator.hurricanes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elvator.hurricanes.models.CountdownItem;
import com.elvator.hurricanes.models.ListItemModelBase;
import com.elvator.hurricanes.models.ListItemViewTypes;
import com.elvator.hurricanes.models.Map;
import com.elvator.hurricanes.models.MapItem;
import com.elvator.hurricanes.models.NoThreatItem;
import com.elvator.hurricanes.models.RadarItem;
import com.elvator.hurricanes.models.ThreatMeterItem;
import com.elvator.hurricanes.models.ThreatTextItem;

import java.util.Calendar;

public class ForecastFragment extends ListFragment{

	/**
	 * Intent extra keys under which a tapped map's URL, title and ad unit prefix are passed to
	 * MapViewerActivity.
	 */
	public static final String MAP_URL = "com.hearst.hurricanes.MAP_URL";
	public static final String MAP_NAME = "com.hearst.hurricanes.MAP_NAME";
	public static final String MAP_DFP = "com.hearst.hurricanes.MAP_DFP";

	private MainActivity activity;
	private ThreatListAdapter adapter;
	
	/**
	 * One colour per threat level, indexed 0 to 5, so threat must stay in that range for the text
	 * colour and the animation's steps.
	 */
	private int[] colors = { 0xffffde00, 0xffffde00, 0xffffaa00, 0xffff9900, 0xffff5500, 0xffff0000 };
	private TextView number;
	private int threat;
	private String threatCopy;
	private View bar, threatLevel, verticalBar;
	private ThreatAnimation animation;
	/**
	 * Cleared by populate and set after the first meter bind, so the fill animation runs once per
	 * adapter even when the meter row is rebound while scrolling.
	 */
	private boolean animated = false;
	/**
	 * Screen density taken in onAttach, used to turn the animation's dp sizes into pixels.
	 */
	private float scale;
	private ImageView storm;
	
	/**
	 * A single instance is reused for every image-button tap, and its URL is set again before each
	 * transaction.
	 */
	private WebViewFragment webFragment = new WebViewFragment();

	@Override
	public void onAttach(Activity activity) {
	   super.onAttach(activity);
	   
	   scale = getResources().getDisplayMetrics().density;
	   this.activity = (MainActivity)activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    setListShown(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        getListView().setDivider(null);
	    
	    populate();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	/**
	 * When the fragment is not visible only the values are stored; the next populate, such as the
	 * one in onActivityCreated, builds rows from them.
	 */
	public void setThreat(int threat, String threatCopy) {
		this.threat = threat;
		this.threatCopy = threatCopy;
		
		if(isVisible()) {
			populate();
		}
	}
	
	public void populate() {
		// Reset so the new adapter's meter row starts its animation again.
		animated = false;
		// A new adapter is built each time rather than updating the old one, so the rows reflect
		// the current threat and activity.data.maps.
		adapter = new ThreatListAdapter(getActivity().getApplicationContext());
		getListView().setAdapter(adapter);
	}
	
	public class ThreatListAdapter extends ArrayAdapter<ListItemModelBase> {
		
		public  ThreatListAdapter(Context context) {
	        // The resource id is never used for inflation because getView supplies every row.
	        super(context, -1);
	        mInflater = LayoutInflater.from(context);
	        
	        final int month = Calendar.getInstance().get(Calendar.MONTH);
	        // Calendar.MONTH counts from 0, so 5 to 10 is June through November; in that range, or
	        // when storms are active, the meter shows even at threat 0.
	        boolean stormsOrMonth = activity.data.hasStorms || (month >= 5 && month <= 10);
			
       	 	// Example: in February with no storms and threat 0 the first rows are countdown then
       	 	// no-threat; with threat 2 they are meter then threat text.
       	 	if (stormsOrMonth || threat > 0) {
	       		add(new ThreatMeterItem(threat));
	        	add((threat > 0) ? new ThreatTextItem(threatCopy) : new NoThreatItem());
	        } else {
	        	add(new CountdownItem());
	        	add(new NoThreatItem());
	        }
       	 	
        	add(new RadarItem(activity.data.livewireUrl));
        	
        	for (int i = 0; i < activity.data.maps.size(); i++) {
        		Map map = activity.data.maps.get(i);
        		add(new MapItem(map));
        	}
	    }
		
		@Override
		public int getViewTypeCount() {
			// Must cover every value getViewType returns, or view recycling mixes layouts.
			return ListItemViewTypes.VIEW_TYPES_COUNT;
		}
			
		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}
			
		@Override
		public boolean isEnabled(int position) {
			// Rows never respond as list items; taps are handled only by the buttons inside them.
			return false;
		}
			
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemModelBase item = getItem(position);
			int viewType = item.getViewType();
			
			// A recycled view already has the layout for this type, since the list reuses only
			// views of the same getItemViewType.
			if (convertView == null) {
				int layout = -1;

        		if (viewType == ListItemViewTypes.THREAT_METER)
       				layout = R.layout.threat_meter;
       			else if (viewType == ListItemViewTypes.COUNTDOWN_VIEW)
       				layout = R.layout.threat_countdown;
       			else if (viewType == ListItemViewTypes.NO_THREAT_VIEW)
       				layout = R.layout.threat_no_threat;
       			else if (viewType == ListItemViewTypes.IMAGE_BUTTON_VIEW)
       				layout = R.layout.threat_button;
       			else if (viewType == ListItemViewTypes.THREAT_TEXT_VIEW)
       				layout = R.layout.threat_copy;
       			else if (viewType == ListItemViewTypes.MAP_VIEW)
       				layout = R.layout.threat_map;
       			
       			// A view type outside the six listed leaves layout at -1, so every type the models
       			// return must have a branch here.
       			convertView = mInflater.inflate(layout, null);
        	}
			
			if (viewType == ListItemViewTypes.THREAT_METER) {
				// Each bind points the shared fields at this meter view, so ThreatAnimation always
				// draws into the most recently bound meter; the storm spin restarts on every bind.
				bar = convertView.findViewById(R.id.threat_horizontal_bar);
				storm = (ImageView)convertView.findViewById(R.id.stormImage);

				RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    			anim.setInterpolator(new LinearInterpolator());
    			anim.setRepeatCount(Animation.INFINITE);
    			anim.setDuration(2500);
    			storm.startAnimation(anim);
				
				number = (TextView)convertView.findViewById(R.id.threat_level_number);
				threatLevel = convertView.findViewById(R.id.threat_level);
				verticalBar = convertView.findViewById(R.id.threat_vertical_bar);
				
				if (!animated) {
					animation = new ThreatAnimation();
					animation.setStartOffset(500);
					// One second per threat level after a half-second delay: threat 3 fills over 3
					// seconds, and threat 0 has zero duration.
					animation.setDuration(1000 * threat);
					bar.startAnimation(animation);
					animated = true;
				}
			} else if (viewType == ListItemViewTypes.COUNTDOWN_VIEW) {
				CountdownItem countdownItem = (CountdownItem)item;
			
				TextView daysView = (TextView)convertView.findViewById(R.id.countdown_days);
				daysView.setText(Integer.toString(countdownItem.getDays()));
			} else if (viewType == ListItemViewTypes.NO_THREAT_VIEW) {
				// Listeners are attached again on every bind, replacing any left on a recycled
				// view.
				convertView.findViewById(R.id.threat_share).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.data.share);
						shareIntent.setType("text/plain");
						startActivityForResult(shareIntent,0);
					}
				});
				
				convertView.findViewById(R.id.threat_download).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Uses the first app from the config's android array.
						final String app = activity.data.marketApps[0].packageName;
						MoreMobileFragment.openStore(ForecastFragment.this, app);
					}
				});
			} else if (viewType == ListItemViewTypes.IMAGE_BUTTON_VIEW) {
				ImageButton ib = (ImageButton)convertView.findViewById(R.id.threat_button);
				
				ib.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						activity.trackPageView("Forecast_Radar");
			        	// Counts the page view and refreshes the banner before swapping in the web
			        	// fragment.
			        	activity.adManager.refreshAd(activity.adFrame, activity.data.dfpAdUnitId);

						webFragment.setUrl(activity.data.iRad);

				        FragmentManager fragm = getActivity().getSupportFragmentManager();
				        FragmentTransaction ft = fragm.beginTransaction();
				        ft.replace(R.id.frag_holder, webFragment);
				        // Adding to the back stack lets Back return to this list.
				        ft.addToBackStack(null);
				        ft.commit();
					}
				});
			}else if (viewType == ListItemViewTypes.THREAT_TEXT_VIEW) {
				ThreatTextItem threatTextItem = (ThreatTextItem)item;
			
				TextView threatCopyView = (TextView)convertView.findViewById(R.id.threat_copy_view);
				threatCopyView.setText(threatTextItem.threatText);
				// The colour follows the threat level; for example, threat 4 gives 0xffff5500.
				threatCopyView.setTextColor(colors[threat]);
			}else if (viewType == ListItemViewTypes.MAP_VIEW) {
				final MapItem mapItem = (MapItem)item;
				
				// The holder on the view's tag caches the two lookups for recycled map rows.
				ViewHolder viewHolder = (ViewHolder)convertView.getTag();
				if (viewHolder == null){
					viewHolder = new ViewHolder();
					viewHolder.map = (ImageButton)convertView.findViewById(R.id.threat_map_button);
					viewHolder.name = (TextView)convertView.findViewById(R.id.map_name);
					convertView.setTag(viewHolder);
				}
				
				// This local shadows the meter bar field. It is found on every bind and shown
				// until Picasso reports success or error for this load.
				final ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.progressBar);
				bar.setVisibility(View.VISIBLE);
				
				viewHolder.name.setText(mapItem.map.title);
				
				Picasso.with(getActivity())
				.load(mapItem.map.url)
				.resize(400,0)
				.into(viewHolder.map, new Callback() {
					@Override
					public void onSuccess() {
						bar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError() {
						bar.setVisibility(View.INVISIBLE);
					}
				});
				
				viewHolder.map.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						final Intent mapIntent = new Intent(getActivity(), MapViewerActivity.class);
						mapIntent.putExtra(MAP_URL, mapItem.map.url);
						mapIntent.putExtra(MAP_NAME, mapItem.map.title);
						mapIntent.putExtra(MAP_DFP, activity.data.dfpAdUnitId);
						// Passes the URL, title and ad unit prefix under the MAP_ keys above, then
						// logs the view as the title plus _map.
						startActivityForResult(mapIntent, 0);
						activity.trackPageView(mapItem.map.title + "_map");
					}
				});
			}	
			
			return convertView;
		}
		
		private final LayoutInflater mInflater;
	}
	
	private static class ViewHolder {
		ImageButton map;
		TextView name;
	}
	
	/**
	 * Drives the meter by resizing and moving the bound views from applyTransformation instead of
	 * applying anything to the Transformation.
	 */
	private class ThreatAnimation extends Animation {
		/**
		 * The last level already shown, advanced one step at a time as the fill passes each whole
		 * level.
		 */
		private int currentNumber = 0;

		public ThreatAnimation() {
			setInterpolator(new LinearInterpolator());
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float pos = threat * interpolatedTime;
			// pos runs from 0 to threat, and each level is 54 dp wide: with threat 4, density 2
			// and half time, pos is 2.0 and the width is 216 px.
			int newWidth = (int)(54 * scale * pos);
			
			// At most one level is added per frame, so the label and colours count up 1, 2, 3
			// without skipping, and catch up over later frames if one frame passes several levels.
			if (pos > currentNumber) {
				currentNumber++;
				number.setText(currentNumber + "\u00a0");
				number.setTextColor(colors[currentNumber]);
				verticalBar.setBackgroundColor(colors[currentNumber]);
				bar.setBackgroundColor(colors[currentNumber]);
				number.requestLayout();
			}
			
			bar.getLayoutParams().width = newWidth;
			bar.requestLayout();
			float min = scale * 3;
			// Puts the level label's right edge at the bar's end but never less than 3 dp from the
			// left. With width 216, label width 60 and min 6, left is 162; at width 0 it stays 6.
			int left = (int)Math.max(min, newWidth - threatLevel.getWidth() + min);
			((ViewGroup.MarginLayoutParams)threatLevel.getLayoutParams()).leftMargin = left;
			((ViewGroup.MarginLayoutParams)storm.getLayoutParams()).leftMargin = newWidth - 42;
			// Margin and width changes take effect only after requestLayout on each changed view.
			threatLevel.requestLayout();
			storm.requestLayout();
		}
		
		@Override
	    public boolean willChangeBounds() {
	        return true;
	    }
	}
}
