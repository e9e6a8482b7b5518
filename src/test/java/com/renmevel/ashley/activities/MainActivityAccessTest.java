/*
 * Runs MainActivity under Robolectric against ApiStubServer and checks where the access checks
 * lead. Without access, the main screen opens the subscription screen, which reports the store's
 * billing errors in alerts. A legacy install without an account is offered the sign-in screen
 * instead. Every screen opened through open is recorded so that closeScreens can close them in
 * reverse order. closeScreens then calls App.tearDown and idles the main looper for a second.
 * setUp starts and resets the server before each test, so every test begins with fresh server
 * answers.
 */
package com.renmevel.ashley.activities;

import static com.renmevel.ashley.activities.Screens.pressAlertPositive;
import static com.renmevel.ashley.activities.Screens.waitForAlert;
import static com.renmevel.ashley.activities.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.renmevel.ashley.R;
import com.zenvavo.apistub.ApiStubServer;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main activity's access checks, once receipt validation (against the API stand-in and the
 * store, which answers "billing unavailable") has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAccessTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order they were opened; closeScreens walks the list backwards, so the
     * last screen opened is closed first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ApiStubServer.start();
        ApiStubServer.reset();
    }

    /**
     * ProcessLifecycleOwner is one per process and outlives the test. Closing the screens and
     * letting its 700 ms pause delay pass puts it in the background, so that the next test's app
     * comes to the foreground again, where only its own observers run.
     */
    @After
    public void closeScreens() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        App.tearDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the screen is fully shown and its start-up checks have begun before the activity is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private MainActivity launchMain() {
        return App.inProcess(() -> open(MainActivity.class, null));
    }

    @Test
    public void withoutAccessTheSubscriptionScreenShowsTheStoreAnswers() throws Exception {
        MainActivity main = launchMain();
        // Receipt validation answers asynchronously, so the test polls until MainActivity has
        // started a screen for result instead of checking right after launch.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Unlike the peek above, get consumes the recorded start, so a later read sees the next
        // one.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());

        // The subscription screen is built from the exact intent MainActivity sent, so it gets the
        // extras the main screen passed; its store query fails with billing unavailable, which it
        // reports in an alert.
        SubscriptionActivity subscription = open(SubscriptionActivity.class, started);
        waitForAlert(context.getString(R.string.error_billing_result_billing_unavailable));
        pressAlertPositive();

        // The store reports a purchase that the user cancelled, through the manager's listener
        Method purchasesUpdated = InAppPurchaseManager.class.getDeclaredMethod("onPurchasesUpdated", BillingResult.class, List.class);
        // Reflection is needed because onPurchasesUpdated cannot be called directly from the test;
        // a USER_CANCELED result with a null purchase list is the cancelled case.
        purchasesUpdated.setAccessible(true);
        purchasesUpdated.invoke(InAppPurchaseManager.getInstance(context),
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        waitForAlert(context.getString(R.string.error_billing_result_user_cancelled));
        // A cancelled purchase only raises the alert, and the subscription screen stays open.
        assertFalse(subscription.isFinishing());
    }

    @Test
    public void legacyUserWithoutAccountIsOfferedTheSignIn() {
        // The legacy-install flag is set before launch, so MainActivity offers legacy access; no
        // account exists, so the sign-in offer follows.
        Settings.getInstance().setIsLegacyInstall(context, true);
        MainActivity main = launchMain();
        waitForAlert(context.getString(R.string.alert_add_legacy_access_message));
        pressAlertPositive();

        // Pressing the alert's positive button started the sign-in screen with a plain start
        // rather than for result, so getNextStartedActivity is what finds it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(), started.getComponent().getClassName());
        ApplicationLegacyAccessSignInActivity signIn = open(ApplicationLegacyAccessSignInActivity.class, started);
        assertEquals(context.getString(R.string.legacy_access_sign_in_button),
                ((Button) signIn.findViewById(R.id.legacy_access_sign_in)).getText().toString());
    }
}
