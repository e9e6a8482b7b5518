/*
 * Covers the welcome pages from two sides. On one side, MainActivity fetches welcome settings from
 * ApiStubServer, at start and from the drawer's Welcome item; on the other, the Notification
 * screen steps through the page names it gets in WELCOME_PAGES. At start, the settings choose
 * which pages to show and MainActivity starts Notification for result, while a failed fetch marks
 * the welcome step done so the start goes on. Notification loads each name under PAGES in its
 * WebView. Its WebViewClient callbacks, called directly here, set the forward button's image and
 * the error view.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmevel.ashley.R;
import com.zenvavo.apistub.ApiStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The welcome pages: settings fetched from the server stand-in open the pages at start; a failed
 * fetch the drawer item reports and the start passes over; the welcome screen shows the pages it
 * is given.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /**
     * Base under which Notification loads each page name; the tests compare loaded URLs against
     * it.
     */
    private static final String PAGES = "https://www.example.com/welcome/";

    private final Context context = RuntimeEnvironment.getApplication();

    private static AlertDialog waitForDialog() {
        // Any showing dialog counts, since the error alert's message is not fixed; the caller
        // checks its title instead.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The process lifecycle outlives the test: with the screens closed, its 700 ms pause delay
     * puts the app in the background for the next test's app.
     */
    @After
    public void tearDown() throws Exception {
        App.tearDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Resetting after every test keeps the welcome settings one test sets from reaching the
        // next.
        ApiStubServer.reset();
    }

    @Test
    public void atStartTheSettingsOpenTheNewUsersPagesOncePerVersion() throws Exception {
        // The settings are set before the server starts and before the app launches, so the very
        // first fetch sees them.
        ApiStubServer.reset();
        // Four pages with types 0 to 3 and frequency 1; the expected list below keeps types 0, 2
        // and 3 in their given order and leaves out the type 1 page.
        ApiStubServer.setWelcomeSettings("{\"frequency\": 1, \"pages\": [{\"url\": \"all.html\", \"type\": 0},"
                + " {\"url\": \"legacy.html\", \"type\": 1}, {\"url\": \"subscriber.html\", \"type\": 2},"
                + " {\"url\": \"new.html\", \"type\": 3}]}");
        ApiStubServer.start();
        MainActivity main = App.inProcess(App::startMain);
        Screens.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent welcome = App.startedForResult(main, Notification.class).intent;
        assertEquals(Arrays.asList("all.html", "subscriber.html", "new.html"), welcome.getStringArrayListExtra("WELCOME_PAGES"));

        // A second start does not show the pages again: once the welcome step completes, the next
        // screen started for result is the subscription screen.
        MainActivity again = App.startMain();
        Screens.waitUntil(() -> again._isWelcomeScreenComplete);
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theDrawerItemReportsTheFailedFetchAndBeingOffline() {
        // The fetch fails here, so the drawer item shows an alert with the general error title.
        MainActivity main = App.startMain();
        App.click(main, "Welcome");
        AlertDialog error = waitForDialog();
        assertEquals(context.getString(R.string.general_alert_title_error), shadowOf(error).getTitle().toString());
        Screens.pressAlertPositive();

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network, the Welcome item shows the offline message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        App.click(main, "Welcome");
        Screens.waitForAlert(context.getString(R.string.alert_message_network_offline_base));
    }

    @Test
    public void atStartAFailedFetchCountsTheWelcomeStepAsDone() throws Exception {
        ApiStubServer.start();
        // The server is reset before the app starts, so the fetch fails; the start still counts
        // the welcome step as done, and receipt validation has finished as well.
        ApiStubServer.reset();
        MainActivity main = App.inProcess(App::startMain);
        Screens.waitUntil(() -> main._isWelcomeScreenComplete);
        assertTrue(main._isReceiptValidationComplete);
    }

    @Test
    public void theWelcomeScreenStepsThroughItsPages() {
        Intent intent = new Intent(context, Notification.class)
                .putStringArrayListExtra("WELCOME_PAGES", new ArrayList<>(Arrays.asList("one.html", "two.html")));
        Notification screen = Robolectric.buildActivity(Notification.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(webView);
        WebViewClient client = page.getWebViewClient();
        View back = screen.findViewById(R.id.Back);
        ImageButton forward = screen.findViewById(R.id.Forward);

        // The first page loads at once, and Back is hidden on page one.
        assertEquals(PAGES + "one.html", page.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, back.getVisibility());
        // onPageFinished sets the forward button's image: fwd while more pages follow, done on the
        // last one.
        client.onPageFinished(webView, PAGES + "one.html");
        assertEquals(R.drawable.fwd, shadowOf(forward.getDrawable()).getCreatedFromResId());

        // Forward loads the next page and makes Back visible.
        forward.performClick();
        assertEquals(PAGES + "two.html", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, back.getVisibility());
        client.onPageFinished(webView, PAGES + "two.html");
        assertEquals(R.drawable.done, shadowOf(forward.getDrawable()).getCreatedFromResId());

        back.performClick();
        assertEquals(PAGES + "one.html", page.getLastLoadedUrl());
        // Forward from page one returns to page two; forward on the last page finishes the screen.
        forward.performClick();
        assertFalse(screen.isFinishing());
        forward.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheErrorViewWhichRefreshes() {
        Intent intent = new Intent(context, Notification.class)
                .putStringArrayListExtra("WELCOME_PAGES", new ArrayList<>(Arrays.asList("one.html")));
        Notification screen = Robolectric.buildActivity(Notification.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.WebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View errorView = screen.findViewById(R.id.webview_error_view);

        // The callbacks are called in the order a WebView uses: start, error, finish. The
        // description passed to onReceivedError shows in the error view once the page finishes.
        client.onPageStarted(webView, PAGES + "one.html", null);
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGES + "one.html");
        client.onPageFinished(webView, PAGES + "one.html");
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED",
                ((TextView) screen.findViewById(R.id.webview_error_text_view)).getText().toString());

        // Refresh reloads the WebView once, and a load that then finishes without an error hides
        // the error view again.
        App.click(screen, "Refresh");
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, PAGES + "one.html", null);
        client.onPageFinished(webView, PAGES + "one.html");
        assertEquals(View.GONE, errorView.getVisibility());

        // Skip finishes the screen even on the first page.
        App.click(screen, "Skip");
        assertTrue(screen.isFinishing());
    }
}
