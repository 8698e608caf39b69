/*
 * A translucent, title-less dialog that shows the webview_progress_dialog layout for a given
 * WebView. Each show first sets the root layout's background: yellow the first time, transparent
 * on every later call.
 */
package de.dravafen.lottoapp.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import de.dravafen.lottoapp.nlsh.R;

public class WebviewProgressDialog extends Dialog {
	private Context iContext;
	private WebView iWebView;
	private View iLayoutRoot;
	private boolean iFirstInvocation;

	public WebviewProgressDialog(Context aContext, WebView aWebView) {
		// Set Styling for dialog
		super(aContext, android.R.style.Theme_Translucent_NoTitleBar);
		iContext = aContext;
		iWebView = aWebView;
		iWebView.setDrawingCacheEnabled(true);

		this.setContentView(R.layout.webview_progress_dialog);
		iLayoutRoot = findViewById(R.id.WebViewProgressBarLayout);

		this.getWindow().getAttributes().windowAnimations = R.style.WebViewDialogAnimations;
		iFirstInvocation = true;
	}

	public void setBackgroundFromWebView() {
		// The flag is set only in the constructor, so only the first show of a dialog instance is
		// yellow; the second and later shows are transparent.
		if (iFirstInvocation) {
			iLayoutRoot.setBackgroundColor(iContext.getResources().getColor(R.color.lotto_yellow));		
			iFirstInvocation = false;
		} else {
			iLayoutRoot.setBackgroundColor(iContext.getResources().getColor(R.color.transparent));
		}
			
	}
	
	@Override
	public void show() {
		// The background is set before super.show, so the colour is already in place when the
		// dialog appears.
		setBackgroundFromWebView();
		super.show();
	}

}
