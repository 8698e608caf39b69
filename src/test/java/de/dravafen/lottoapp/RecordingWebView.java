package de.dravafen.lottoapp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** A WebView that keeps every url it is told to load, for the client's callbacks. */
public class RecordingWebView extends WebView {

	public final List<String> iUrls = new ArrayList<String>();

	public RecordingWebView() {
		super(RuntimeEnvironment.getApplication());
	}

	@Override
	public void loadUrl(String aUrl) {
		iUrls.add(aUrl);
		super.loadUrl(aUrl);
	}
}
