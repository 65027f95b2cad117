/*
 * Builds one text row per account from the hosting MainActivity's data once the activity exists,
 * and hands the rows to a one-line list adapter. Rows have no tap handler.
 */
package com.elvator.hurricanes;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the station's Twitter accounts, each as its real name and screen name.
 */
public class TwitterAccountListFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<String> rows = new ArrayList<String>();
		for (TwitterAccount account : ((MainActivity) getActivity()).data.twitterAccounts) {
			// The @ is added here, so realName A with screenName b shows as "A @b".
			rows.add(account.realName + " @" + account.screenName);
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
