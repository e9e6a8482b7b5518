/*
 * Starts the app's main activity under Robolectric against the local API stub server and lets
 * pending network answers arrive. It then prints the screen as text: the title, the visible
 * non-empty texts of the view tree, any alert dialog showing, and the next activity the screen
 * asked to start. The lifecycle-process content provider is set up before the activity is built,
 * so the process lifecycle owner exists when the app registers with it.
 */
package com.renmevel.ashley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.renmevel.ashley.activities.MainActivity;
import com.zenvavo.apistub.ApiStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example (README): the host starts the app's launcher activity and prints what the
 * screen shows. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ApiStubServer.start();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                BuildConfig.APPLICATION_ID + ".lifecycle-process");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the network answers (API stand-in, unreachable welcome site) arrive
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 100 ms give background threads about five seconds. Robolectric runs
            // main-thread work only when told to, so idling the main looper after each sleep runs
            // the callbacks those threads posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        StringBuilder screen = new StringBuilder("Screen: ").append(activity.getTitle()).append('\n');
        appendTexts(activity.getWindow().getDecorView(), screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" - ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        // peek leaves the intent in the queue, and only the first queued start is reported.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            screen.append("Opens: ").append(next.getComponent().getShortClassName()).append('\n');
        }
        System.out.print(screen);
        ApiStubServer.stop();
    }

    /**
     * Walks the view tree depth first and appends each visible TextView's non-empty text on its
     * own indented line. A view that isn't VISIBLE is skipped together with all its children, so
     * text inside hidden or gone containers never appears.
     */
    private static void appendTexts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), screen);
            }
        }
    }
}
