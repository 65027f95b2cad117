package com.elvator.hurricanes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page in a WebView; links open inside it, and Back goes back in its history.
 */
public class WebViewFragment extends Fragment {
	/** When true, each further page the user opens is recorded as a page view. */
	public boolean recordHits;

	/**
	 * This is read only in onCreateView, so setManageSize must come before the view is made.
	 */
	private boolean manageSize = true;
	private String url;
	private WebView webView;

	/** Sets the page; it loads now if the view exists, else when the view is made. */
	public void setUrl(String url) {
		this.url = url;
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/** Brings the view back to the url that was set. */
	public void reset() {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/** By default the page is fitted to the screen's width; false leaves its size to the page. */
	public void setManageSize(boolean manageSize) {
		this.manageSize = manageSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(manageSize);
		settings.setUseWideViewPort(manageSize);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Only links the user follows are tracked; the page from setUrl or reset is not.
				if (recordHits) {
					((MainActivity) getActivity()).trackPageView(link);
				}
				view.loadUrl(link);
				// Returning true after loading the link here keeps every link inside this WebView.
				return true;
			}
		});
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the view dropped, setUrl, reset and onBackPressed skip it; the url stays and loads
		// again when the view is made anew.
		webView = null;
	}

	/** Goes back in the page's history; false when there is none to go back to. */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
