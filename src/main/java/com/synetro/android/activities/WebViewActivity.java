package com.synetro.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the webview_url extra (terms, privacy policy, FAQ, licences, help) in an
 * in-app web view.
 */
public class WebViewActivity extends AppCompatActivity {

  public static final String WEBVIEW_URL = "webview_url";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WebView webView = new WebView(this);
    setContentView(webView);

    // Links followed inside the page stay in this view rather than opening a browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(getIntent().getStringExtra(WEBVIEW_URL));
  }
}
