package com.elvator.hurricanes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvator.hurricanes.models.RSSItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one article of a feed: its title, its date and its description as HTML.
 */
public class ArticleFragment extends Fragment {
	private RSSItem item;

	/**
	 * Must be called before the view is made, since onCreateView reads the item without a check.
	 */
	public void setRSSItem(RSSItem item) {
		this.item = item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.article, container, false);
		((TextView) view.findViewById(R.id.article_title)).setText(item.title);
		// The date as the list shows it; blank when it is missing or doesn't parse.
		Date date = item.getPubDate();
		((TextView) view.findViewById(R.id.article_date)).setText(
				date == null ? "" : new SimpleDateFormat("MMMM dd, yyyy").format(date));
		// With no description, the text view keeps whatever the layout gives it.
		if (item.description != null) {
			((TextView) view.findViewById(R.id.article_description)).setText(Html.fromHtml(item.description));
		}
		return view;
	}
}
