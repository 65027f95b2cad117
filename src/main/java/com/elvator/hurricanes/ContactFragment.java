/*
 * Wires the contact layout's three buttons to one click handler. The handler reads the address and
 * page links from the hosting MainActivity's data when a button is tapped, then starts the
 * matching activity. The static email helper is also used by UlocalFragment.
 */
package com.elvator.hurricanes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contact Us: e-mail the newsroom, or open the e-mail alerts and newsletter pages.
 */
public class ContactFragment extends Fragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact, container, false);
		view.findViewById(R.id.contact_email).setOnClickListener(this);
		view.findViewById(R.id.contact_alerts).setOnClickListener(this);
		view.findViewById(R.id.contact_newsletter).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// Read on each tap, so the fragment must be attached to a MainActivity at that moment.
		DataManager data = ((MainActivity) getActivity()).data;
		if (view.getId() == R.id.contact_email) {
			startActivityForResult(email(data.newsContactAddress), 0);
		} else {
			// Only the alerts id picks newsEmailUrl; every other id that is not the e-mail button
			// opens newsLetter.
			String page = (view.getId() == R.id.contact_alerts) ? data.newsEmailUrl : data.newsLetter;
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), 0);
		}
	}

	/** An intent that starts an e-mail to the address. */
	public static Intent email(String address) {
		// The address is appended as is, so an address x gives mailto:x. ACTION_SENDTO with a
		// mailto URI offers only apps that send e-mail.
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
	}
}
