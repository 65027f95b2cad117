package com.elvator.hurricanes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvator.hurricanes.models.MarketApp;

/**
 * Lists the station's other apps; a tap opens that app's store page.
 */
public class MoreMobileFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MarketApp[] apps = ((MainActivity) getActivity()).data.marketApps;
		// The names keep the order of marketApps, so a list position indexes that array directly.
		String[] names = new String[apps.length];
		for (int i = 0; i < apps.length; i++) {
			names[i] = apps[i].name;
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		openStore(this, ((MainActivity) getActivity()).data.marketApps[position].packageName);
	}

	/**
	 * Opens the app's page in the store app, or on the web when the store can't be started.
	 */
	public static void openStore(Fragment fragment, String app) {
		try {
			// Without a store app this throws, and the web page is opened instead.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app));
			fragment.startActivityForResult(marketIntent, 0);
		}
		catch (Exception anfe) {
			// A failure here is not caught and goes on to the caller.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=" + app));
			fragment.startActivityForResult(marketIntent, 0);
		}
	}
}
