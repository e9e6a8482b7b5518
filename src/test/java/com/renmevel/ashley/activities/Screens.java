/*
 * Helpers the screen tests use to act as a user would. waitUntil drives the main looper until a
 * condition holds. The alert helpers read and press the newest AlertDialog that Robolectric
 * recorded. tapPreference clicks a preference row by its key. Every action idles the main looper
 * afterwards, so the handlers it posted have run before the caller checks the results.
 */
package com.renmevel.ashley.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * What the screen tests do as a user would: wait for the answers, read and press alerts, tap
 * preference rows.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Volley answers on a network thread and delivers on the main looper, so this runs the main
     * looper until the condition holds, for at most 10 seconds.
     */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the answers come from a real thread that
        // idling the looper cannot speed up.
        long end = System.currentTimeMillis() + 10000;

        while (true) {
            // Each pass idles first, running whatever the network thread has posted so far. The
            // condition is checked before the deadline, so a condition that already holds returns
            // after a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives the network thread time between idles instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was shown or the latest one was dismissed, so waitForAlert
        // keeps waiting rather than matching an old alert's message.
        return (dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null);
    }

    static void waitForAlert(String message) {
        waitUntil(() -> message.equals(latestAlertMessage()));
    }

    static void pressAlertButton(int which) {
        // Throws NullPointerException when no dialog was recorded or the dialog lacks that button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idles so that the button's handler, and anything it posted, have run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressAlertPositive() {
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the row of the preference with the given key, or fails when the screen lacks it. */
    static void tapPreference(Preferences screen, int keyId) {
        String key = screen.getString(keyId);
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            // The root adapter's items are platform Preference objects, compared by key after the
            // key's string resource is resolved.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                // Clicking through the ListView reaches the row's click handling as a real tap
                // would, with a null view.
                screen.getListView().performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
