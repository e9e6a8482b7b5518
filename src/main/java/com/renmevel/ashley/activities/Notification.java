/*
 * Shows a list of web pages, named by the "WELCOME_PAGES" intent extra, in a WebView and lets the
 * user step through them with buttons or horizontal flings. loadPage is the single path for
 * navigation: it records currentIndex, updates the back button and loads the URL built from
 * welcome_base_url. PageWebViewClient updates button states and the error view as each load
 * starts, fails or finishes, and sends some links to outside apps. FlingListener turns swipes into
 * the same pressedForward and pressedBack calls the buttons use, and pressedForward on the last
 * page closes the activity.
 */
package com.renmevel.ashley.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmevel.ashley.R;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class Notification extends BaseActivity {
  private WebView   webView;

  // ------------------------------------------------------------------------------------------- //
  // --- Instance Data ----------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  private int       currentIndex;
  private View      errorView;
  private TextView  errorText;
  private View      backButton;
  private GestureDetector gestureDetector;
  /**
   * Replaced wholesale in onCreate by the intent's list; each entry is the last path segment
   * substituted into welcome_base_url.
   */
  private ArrayList<String> pages 		= new ArrayList<>();

  // ------------------------------------------------------------------------------------------- //
  // --- Webview Handler --------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  private class PageWebViewClient extends WebViewClient {

    /**
     * Set by onReceivedError, cleared by onPageStarted and read in onPageFinished, so it reflects
     * only the load that just ran.
     */
    private Exception loadError;

    @Override public void onPageFinished(WebView view, String url) {
      findViewById(R.id.Back).setClickable(view.canGoBack());
      findViewById(R.id.Forward).setClickable(true);
      ImageButton fwdButton = findViewById(R.id.Forward);
      // Takes the text after the final slash, so ".../a/last.html" gives "last.html", and compares
      // it to the final entry of pages to swap the forward icon for the done icon.
      String urlEnd = url.substring(url.lastIndexOf("/") + 1);
      fwdButton.setImageResource( urlEnd.equals(pages.get(pages.size() - 1)) ? R.drawable.done : R.drawable.fwd);

      // Hides the error view after a good load so an old failure message does not linger.
      errorView.setVisibility((loadError != null) ? View.VISIBLE : View.GONE);
      if(loadError != null) {
        errorText.setText(loadError.getLocalizedMessage());
      }

    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      loadError = null;
      findViewById(R.id.Back).setClickable(view.canGoBack());
      findViewById(R.id.Forward).setClickable(view.canGoForward());
    }

    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // When the device is offline the WebView's own description is replaced with the app's
      // offline message.
      if (!Util.isNetworkAvailable(view.getContext())) {
        description = getString(R.string.alert_message_network_offline_base);
      }
      loadError = new Exception(description);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      String notificationTag = getString(R.string.notification_tag);
      // Any URL containing one of these substrings goes to an external ACTION_VIEW handler, and
      // returning true stops the WebView from loading it; returning false loads everything else in
      // place.
      if(url.contains("mailto") || url.contains(notificationTag) || url.contains("surveymonkey")) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        emailIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(emailIntent);
        return true;
      } else {
        return false;
      }
    }
  }

  // ------------------------------------------------------------------------------------------- //
  // --- FlingDetector Class --------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //
  private class FlingListener extends GestureDetector.SimpleOnGestureListener {
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      float minFlingSpeed = 400.0F;
      float minToMove =  60.0F;
      float SPEED_FACTOR = 0.40F;
      // Both velocities are scaled by 0.2, so a fling counts only with horizontal speed of at
      // least 300 px/s and vertical speed of at most 2000 px/s; velocityX -500 gives diffX -100
      // and moves forward.
      float diffX = SPEED_FACTOR * velocityX / 2;
      float diffY = SPEED_FACTOR * velocityY / 2;
      if (Math.abs(diffX) >= minToMove && Math.abs(diffY) <= minFlingSpeed) {
        // swipe left=next, swipe right=prev
        if (diffX <= 0) {
          pressedForward(webView);
        } else {
          pressedBack(webView);
        }
      }
      return true;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.notification);

    pages = getIntent().getStringArrayListExtra("WELCOME_PAGES");

    gestureDetector = new GestureDetector(this, new FlingListener());


    WebSettings settings;


    backButton = findViewById(R.id.Back);
    webView = findViewById(R.id.WebView);
    View refreshButton = findViewById(R.id.webview_refresh_button);

    errorView = findViewById(R.id.webview_error_view);
    errorText = findViewById(R.id.webview_error_text_view);

    // Touches feed the gesture detector first, and the WebView still scrolls because the listener
    // returns false.
    webView.setOnTouchListener(this::handleWebViewTouch);
    refreshButton.setOnClickListener(this::pressedRefreshWebview);

    settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    webView.setWebViewClient(new PageWebViewClient());

    // Only a fresh start loads the first page here.
    if (savedInstanceState == null) {
      loadPage(0);
    }

  }

  // ------------------------------------------------------------------------------------------- //
  // --- On Touch Events ------------------------------------------------------------------------ //
  // ------------------------------------------------------------------------------------------- //

  private boolean handleWebViewTouch(View view, MotionEvent event) {
    gestureDetector.onTouchEvent(event);

    return false; // want webview to receive events regardless of onFling()
  }

  // ------------------------------------------------------------------------------------------- //
  // --- WebView Navigation ------------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  public void pressedForward(View button) {
    // On the last page, forward ends the activity instead of wrapping.
    if ( currentIndex >= pages.size()-1 ) { //at the end of the road
      finish();
    } else {
      // With four pages and currentIndex 1 this gives (1+4+1)%4 = 2.
      loadPage((currentIndex + pages.size() + 1) % pages.size());
    }
  }

  public void pressedBack(View button) {
    if (currentIndex > 0) {
      // Runs only above index 0, so with four pages and currentIndex 2 this gives (2+4-1)%4 = 1
      // and never wraps to the end.
      loadPage((currentIndex + pages.size() - 1) % pages.size());
    }
  }

  public void pressedSkip(View button) {
    finish();
  }

  public void pressedRefreshWebview(View button) {
    if(webView != null) webView.reload();
  }

  private void loadPage(int page) {
    currentIndex = page;
    // INVISIBLE rather than GONE keeps the back button's space in the layout on the first page.
    backButton.setVisibility((page > 0) ? View.VISIBLE : View.INVISIBLE);
    webView.loadUrl(buildPageUrl(page));
  }

  // ------------------------------------------------------------------------------------------- //
  // --- Manage Page Url Lists ---------------------------------------------------------------- //
  // ------------------------------------------------------------------------------------------- //

  private String buildPageUrl(int page) {
    // An index outside pages yields null instead of throwing; welcome_base_url is a format string
    // whose placeholder receives the page name.
    if ((page >= 0) && (page < pages.size())) {
      String format  = getString(R.string.welcome_base_url);
      String urlPage = pages.get(page);
      return String.format(format, urlPage);
    }
    return null;
  }
}
