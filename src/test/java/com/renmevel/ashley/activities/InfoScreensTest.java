/*
 * Drives the screens that MainActivity opens from its drawer, clicking items by their text through
 * App and building each started screen from the intent MainActivity sent. What each WebView loaded
 * is then read through Robolectric's shadow. Help is also driven through its WebViewClient:
 * page-finished callbacks update the Back and Forward buttons and apply an anchor, and URL
 * overrides hand mail and phone links to the system. The rating test sets the stored prompt date
 * and count, returns results to MainActivity as if from each screen, and reads the count back.
 * tearDown releases main screens and app observers after every test.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.renmevel.ashley.R;
import com.renmevel.ashley.data.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

/**
 * The help, about and external-link screens opened from the drawer, and the rating prompt on
 * coming back from help or a tape.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Help pages load under this asset base, and URLs are compared as this prefix plus a page
     * name.
     */
    private static final String HELP_FILES = "file:///android_asset/content/helpfiles/";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        App.tearDown();
    }

    @Test
    public void helpShowsItsPageGoesBackAndForwardAndHandsMailAndPhoneToTheSystem() {
        MainActivity main = App.startMain();
        App.click(main, "Help");
        HelpView help = Robolectric.buildActivity(HelpView.class,
                App.startedForResult(main, HelpView.class).intent).setup().get();
        WebView webView = help.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(webView);
        // The page arrives through loadDataWithBaseURL with this base, so its relative links
        // resolve inside the help folder.
        assertEquals(HELP_FILES + "help.html", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h3 id=\"amortization\">"));

        WebViewClient client = page.getWebViewClient();
        // Robolectric loads nothing. The shadow's history holds only what the test pushes, so two
        // entries give a page to go back to, and onPageFinished is called by hand.
        page.pushEntryToHistory(HELP_FILES + "help.html");
        page.pushEntryToHistory(HELP_FILES + "keys.html");
        client.onPageFinished(webView, HELP_FILES + "keys.html");
        // With keys.html current and nothing ahead, Back is enabled and Forward isn't. After going
        // back and finishing help.html, the two swap.
        assertTrue(help.findViewById(R.id.Back).isClickable());
        assertFalse(help.findViewById(R.id.Forward).isClickable());
        App.click(help, "Back");
        client.onPageFinished(webView, HELP_FILES + "help.html");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(help.findViewById(R.id.Back).isClickable());
        assertTrue(help.findViewById(R.id.Forward).isClickable());
        App.click(help, "Forward");
        assertEquals(1, page.getGoForwardInvocations());

        ShadowActivity screen = shadowOf(help);
        // Clearing drops the starts made so far, so the next intents read are only those the link
        // handling starts.
        screen.clearNextStartedActivities();
        // Mail and phone links return true, so the WebView doesn't load them, and each starts an
        // ACTION_VIEW intent with the URL as its data. A help page returns false and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
        Intent mail = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.com"), mail.getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5555550100"));
        assertEquals(Uri.parse("tel:5555550100"), screen.getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(webView, HELP_FILES + "keys.html"));
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void helpScrollsToTheAnchorOfItsUrlOnce() {
        // The URL extra carries a page plus an anchor. The page is loaded without the anchor, and
        // the anchor is applied once the page has finished.
        Intent intent = new Intent(context, HelpView.class).putExtra("URL", "help.html#amortization");
        HelpView help = Robolectric.buildActivity(HelpView.class, intent).setup().get();
        WebView webView = help.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(HELP_FILES + "help.html", page.getLastLoadDataWithBaseURL().baseUrl);

        // The first finish loads the anchored URL. That URL's own finish leaves the last loaded
        // URL unchanged, so the scroll doesn't trigger itself again.
        page.getWebViewClient().onPageFinished(webView, HELP_FILES + "help.html");
        assertEquals(HELP_FILES + "help.html#amortization", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, HELP_FILES + "help.html#amortization");
        assertEquals(HELP_FILES + "help.html#amortization", page.getLastLoadedUrl());
    }

    @Test
    public void aboutFillsInTheVersion() {
        MainActivity main = App.startMain();
        App.click(main, "About");
        FlipsideView about = Robolectric.buildActivity(FlipsideView.class,
                App.started(main, FlipsideView.class)).setup().get();
        WebView webView = about.findViewById(R.id.FSWebView);
        ShadowWebView page = shadowOf(webView);
        // The version appears in the page data and again, after the page finishes, in the
        // JavaScript that writes it into the element with id version.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<p>Version 10.4.6</p>"));

        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/content/info.html");
        assertEquals("document.getElementById('version').innerHTML = '10.4.6'", page.getLastEvaluatedJavascript());
    }

    @Test
    public void drawerLinksOpenTheirUrlInTheHelpScreen() {
        MainActivity main = App.startMain();
        // Each row gives the drawer item, the URL resource it must pass as EXTERNAL_URL, and
        // whether IS_VIDEO is set; only the playlist is marked as video. The item text serves as
        // the assertion message, so a failure names the item.
        String[][] links = {
                {"Demo Videos", context.getString(R.string.youtube_playlist_link), "true"},
                {"Contact Us", context.getString(R.string.contact_us_link), "false"},
                {"Web Site", context.getString(R.string.calculated_com_link), "false"},
                {"Other Apps", context.getString(R.string.other_ci_apps_link), "false"},
        };
        for (String[] link : links) {
            App.click(main, link[0]);
            Intent intent = App.started(main, HelpView.class);
            assertEquals(link[0], link[1], intent.getStringExtra("EXTERNAL_URL"));
            assertEquals(link[0], Boolean.parseBoolean(link[2]), intent.getBooleanExtra("IS_VIDEO", false));
        }
        // A HelpView given a video URL loads it directly as a URL, whereas help pages come through
        // loadDataWithBaseURL.
        HelpView videos = Robolectric.buildActivity(HelpView.class, new Intent(context, HelpView.class)
                .putExtra("EXTERNAL_URL", links[0][1]).putExtra("IS_VIDEO", true)).setup().get();
        assertEquals(links[0][1], shadowOf((WebView) videos.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    @Test
    public void comingBackFromHelpOrATapeAsksForTheReview() {
        // 400 days in milliseconds is 34,560,000,000, which is above the int range; the L on
        // 86400000L keeps the product a long.
        Date yearAgo = new Date(System.currentTimeMillis() - 400 * 86400000L);
        Settings.getInstance().setRatingPromptDate(context, yearAgo);
        MainActivity main = App.startMain();

        // Coming back from the preferences (request code 2) asks nothing: the count stays
        assertEquals(3, promptCountAfterReturnFrom(main, "Preferences", Preferences.class));
        // From help (4) or a tape (8): after a year the count starts over and the review is
        // asked; it answers unsuccessfully at once, so neither the date nor the count is recorded
        assertEquals(0, promptCountAfterReturnFrom(main, "Help", HelpView.class));
        assertEquals(0, promptCountAfterReturnFrom(main, "Amortization Tape", TapeView.class));
        assertEquals(yearAgo, Settings.getInstance().getRatingPromptDate(context));
        // A store that answers shows the review on the review library's screen, which the app
        // declares
        assertNotNull(context.getPackageManager().resolveActivity(new Intent(context, PlayCoreDialogWrapperActivity.class), 0));
    }

    /**
     * Resets the stored count to 3, opens the screen from the drawer, and hands MainActivity an OK
     * result for the intent it sent, so the request code matches. Idling then runs any prompt work
     * before the count is read.
     */
    private int promptCountAfterReturnFrom(MainActivity main, String item, Class<? extends Activity> screen) {
        Settings.getInstance().setRatingPromptCount(context, 3);
        App.click(main, item);
        shadowOf(main).receiveResult(App.startedForResult(main, screen).intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return Settings.getInstance().getRatingPromptCount(context);
    }
}
