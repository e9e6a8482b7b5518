/*
 * Shows the bundled info page from the assets in a WebView, with the app's version name filled in.
 * The HTML is read into a string, its first "######" is replaced with the version, and the result
 * is loaded with the asset file URL as base so that relative links and resources resolve in the
 * asset folder. After the page loads, a script also writes the version into the element whose id
 * is "version". Web links open outside the app, and Done closes the screen.
 */
package com.renmevel.ashley.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmevel.ashley.R;
import com.renmevel.ashley.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

public class FlipsideView extends BaseActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flipsideview);

        this.webView = findViewById(R.id.FSWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // This text is shown if the asset cannot be read.
        String content = "error";

        try {
            InputStream in = getAssets().open("content/info.html");
            content = new Utility().readAll(in);
        } catch (IOException e) {
            // keep the "error" placeholder content
        }

        // Only the first occurrence is replaced. The pattern is read as a regular expression, but
        // "######" has no special characters, so it matches literally.
        content = content.replaceFirst("######", Utility.getVersionName(this));
        String base_uri = "file:///android_asset/content/info.html";
        // With a null MIME type the WebView treats the data as text/html.
        webView.loadDataWithBaseURL(base_uri, content, null, "utf-8", base_uri);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script runs only for pages whose URL contains info.html, which includes the
                // base URL used above.
                if (url.contains("info.html")) {
                    webView.evaluateJavascript("document.getElementById('version').innerHTML = '" + Utility.getVersionName(FlipsideView.this) + "'", null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL starting with "http", including https, is handed to the system and the
                // WebView load is cancelled by returning true. Other schemes, such as file:, load
                // inside the WebView.
                if (url.startsWith("http")) {
                    // Let the OS handle web links
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    FlipsideView.this.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    /**
     * Takes a View so that it fits the signature of a click handler.
     */
    public void Done(View v) {
        this.finish();

    }
}
