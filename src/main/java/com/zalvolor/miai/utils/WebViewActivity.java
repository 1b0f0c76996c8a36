/*
 * Shows either a web address or an HTML string in a WebView, chosen by two string extras of the
 * launching Intent. "useUrl" goes through Boolean.parseBoolean, so only "true" in any case loads
 * "url_data" as a URL. Anything else, including a missing extra, renders it as HTML. webView and
 * baseContext are static, so each new instance overwrites them.
 */
package com.zalvolor.miai.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.zalvolor.miai.R;

public class WebViewActivity extends Activity {
  public static final String TAG = "WebViewActivity";
  public static WebView webView;
  public static Context baseContext;
  boolean useURL=false;
  Intent intent = null;
  String html_url_data="";
  
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.webview_activity );
    baseContext = getBaseContext();
    try {
      intent = getIntent();
      html_url_data = intent.getStringExtra("url_data");
      useURL = Boolean.parseBoolean(intent.getStringExtra("useUrl"));
    } catch (Exception e){
      Log.e(TAG, "onCreate-> Got Error: "+e.getMessage());
    }

    webView=findViewById(R.id.mywebview);
    setUpWebView();
    if (useURL) {
      webView.loadUrl(html_url_data);		
    }
    else {
      webView.loadDataWithBaseURL("", html_url_data, "text/html", "UTF-8", "");
    }

  }
  
  public void setUpWebView(){
    
    // Must run after findViewById, since it reads the static webView.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    
  }
	
}
