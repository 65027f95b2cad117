/*
 * Inflates the u Local layout and makes its send button start an e-mail through
 * ContactFragment.email.
 */
package com.elvator.hurricanes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * u Local: viewers send the station their photos and videos by e-mail.
 */
public class UlocalFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ulocal, container, false);
		view.findViewById(R.id.ulocal_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is read from the hosting MainActivity's data at tap time, not when
				// the view is made.
				startActivityForResult(ContactFragment.email(((MainActivity) getActivity()).data.ulocalAddress), 0);
			}
		});
		return view;
	}
}
