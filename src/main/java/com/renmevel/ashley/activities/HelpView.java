/*
 * Shows a help page in a WebView. The page is a bundled HTML file under content/helpfiles named by
 * the "URL" extra (help.html by default), or the "EXTERNAL_URL" address loaded directly when that
 * extra is set. A "#anchor" in the URL extra is held in pendingAnchor and applied by reloading
 * with the anchor once the first page finishes. Unless IS_VIDEO is true, the Back and Forward
 * buttons' clickable state follows the WebView history at each page start and finish. Mail and
 * phone links are handed to the system.
 */
package com.renmevel.ashley.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class HelpView extends BaseActivity {
    private WebView webView;
    private String pendingAnchor;
    private boolean isVideo;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpview);

        String path = getIntent().getStringExtra("URL");
        this.isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);
        String _extURL = getIntent().getStringExtra("EXTERNAL_URL");

        if (path == null || path.equals("")) {
            path = "help.html";
        }

        // For example, "faq.html#tips" becomes path "faq.html" and pendingAnchor "tips". A '#' at
        // index 0 is not split off, so "#top" stays whole as the path.
        int pos = path.indexOf('#');

        if (pos > 0) {
            this.pendingAnchor = path.substring(pos + 1);
            path = path.substring(0, pos);
        } else {
            this.pendingAnchor = "";
        }

        this.webView = findViewById(R.id.WebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        String baseUri = "file:///android_asset/content/helpfiles/" + path;
        String content = "";
        if (_extURL == null) {


            content = "error";

            try {
                // After the split above, path still contains '#' only when it started with one,
                // and then this cut yields an empty file name.
                String fileName = path.contains("#") ?
                        path.substring(0, path.indexOf("#")) : path;
                InputStream in = getAssets().open("content/helpfiles/" + fileName);
                content = new Utility().readAll(in);
            } catch (IOException e) {
                // keep the "error" placeholder content
            }
        } else {

            // The external address replaces the asset base, and content stays empty because
            // loadUrl is used instead.
            baseUri = _extURL;
        }

        if (_extURL == null) {
            // The base URI includes the file name, so relative links in the page resolve next to
            // it.
            webView.loadDataWithBaseURL(baseUri, content, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(baseUri);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // When IS_VIDEO is true, the buttons are left in their current state.
                if (!isVideo) {
                    findViewById(R.id.Back).setClickable(view.canGoBack());
                    findViewById(R.id.Forward).setClickable(view.canGoForward());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isVideo) {
                    findViewById(R.id.Back).setClickable(view.canGoBack());
                    findViewById(R.id.Forward).setClickable(view.canGoForward());
                }

                // Reloads with the anchor appended, for example ".../helpfiles/faq.html#tips".
                // Clearing pendingAnchor stops the onPageFinished of that second load from adding
                // the anchor again.
                if (!pendingAnchor.equals("")) {
                    webView.loadUrl(url + "#" + pendingAnchor);
                    pendingAnchor = "";
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches "mailto:" or "tel:" anywhere in the URL, not only at the start.
                if (url.contains("mailto:") || (url.contains("tel:"))) {
                    // Let the OS handle mail and phone links
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    HelpView.this.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }

        });
    }

    /**
     * goBack does nothing when there is no history.
     */
    public void Back(View v) {
        webView.goBack();
    }

    public void Forward(View v) {
        webView.goForward();
    }

    public void Done(View v) {

        this.finish();
    }

}
