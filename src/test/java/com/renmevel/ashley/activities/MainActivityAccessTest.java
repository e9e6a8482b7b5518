package com.renmevel.ashley.activities;

import static com.renmevel.ashley.activities.Screens.pressAlertPositive;
import static com.renmevel.ashley.activities.Screens.waitForAlert;
import static com.renmevel.ashley.activities.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import org.robolectric.RuntimeEnvironment;

import com.renmevel.ashley.R;
import com.zenvavo.apistub.ApiStubServer;
import com.zenvavo.inapppurchasemanager.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main activity's access checks, once receipt validation (against the API stand-in and the
 * store, which answers "billing unavailable") has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAccessTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiStubServer.start();
        ApiStubServer.reset();
    }

    private static MainActivity launchMain() {
        // The host's part: start the process lifecycle, which starts receipt validation.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.zenvavo.ashley3415.lifecycle-process");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withoutAccessTheSubscriptionScreenShowsTheStoreAnswer() {
        MainActivity main = launchMain();
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(SubscriptionActivity.class, started).setup();
        waitForAlert(context.getString(R.string.error_billing_result_billing_unavailable));
    }

    @Test
    public void legacyUserWithoutAccountIsOfferedTheSignIn() {
        Settings.getInstance().setIsLegacyInstall(context, true);
        MainActivity main = launchMain();
        waitForAlert(context.getString(R.string.alert_add_legacy_access_message));
        pressAlertPositive();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(), started.getComponent().getClassName());
        ApplicationLegacyAccessSignInActivity signIn = Robolectric.buildActivity(ApplicationLegacyAccessSignInActivity.class, started).setup().get();
        assertEquals(context.getString(R.string.legacy_access_sign_in_button),
                ((android.widget.Button) signIn.findViewById(R.id.legacy_access_sign_in)).getText().toString());
    }
}
