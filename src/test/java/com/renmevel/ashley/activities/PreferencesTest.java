/*
 * Checks the Preferences screen reached from MainActivity's drawer. A list choice changes CalcCore
 * at once and comes back from the saved context after the core restarts. The FX mode toggle
 * enables the payment-timing row, and Reset clears the loan and the stored preferences. choose and
 * toggle follow what the platform's preference dialogs do: they call the change listener first and
 * store the value only when it returns true, so a refused value leaves the preference as it was.
 * Each test ends with App.tearDown.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * The preferences screen opened from the drawer: its choices reach the calculator core and the
 * saved context, FX mode unlocks the payment timing, and Reset restores the factory state.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Reads the default SharedPreferences that the preference screen writes, so the stored values
     * can be checked directly.
     */
    private final SharedPreferences stored =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        App.tearDown();
    }

    private static ActivityController<Preferences> openPreferences(MainActivity main) {
        App.click(main, "Preferences");
        // The drawer click starts Preferences for result; the controller is built from that same
        // intent and set up through resume.
        return Robolectric.buildActivity(Preferences.class, App.startedForResult(main, Preferences.class).intent).setup();
    }

    /** Picks a list entry as the list's dialog does: the change listener, then the stored value. */
    private static void choose(ListPreference list, String value) {
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    private static void toggle(CheckBoxPreference box) {
        // The listener is offered the new state, !isChecked(), before the box changes; if it
        // refuses, the box keeps its old state.
        if (box.getOnPreferenceChangeListener().onPreferenceChange(box, !box.isChecked())) {
            box.setChecked(!box.isChecked());
        }
    }

    @Test
    public void aListChoiceReachesTheCoreAndSurvivesARestart() {
        ActivityController<MainActivity> main = App.launchMain();
        ActivityController<Preferences> screen = openPreferences(main.get());
        ListPreference display = (ListPreference) screen.get().findPreference("AmortizationDisplay");
        // The amortization display starts out non-periodic, so only the choice below can turn
        // periodic display on.
        assertFalse(CalcCore.isPeriodicAmort());

        // The value "1" is the Periodic entry, as the summary check that follows confirms.
        choose(display, "1");
        assertTrue(CalcCore.isPeriodicAmort());
        assertEquals("Periodic", display.getSummary().toString());
        // Both screens are closed or paused before the core restart below, and the restore must
        // then bring the choice back.
        screen.pause().stop().destroy();
        main.pause();

        // A new process starts the core at its defaults, then the main start restores the
        // saved context
        CalcCore.Init(0);
        assertFalse(CalcCore.isPeriodicAmort());
        Preferences.restoreContext(main.get());
        assertTrue(CalcCore.isPeriodicAmort());
    }

    @Test
    public void fxModeEnablesThePaymentTiming() {
        MainActivity main = App.startMain();
        Preferences screen = openPreferences(main).get();
        Preference beginEnd = screen.findPreference("BeginEndMode");
        // Payment timing stays disabled while FX mode is off.
        assertFalse(beginEnd.isEnabled());

        toggle((CheckBoxPreference) screen.findPreference("FXMode"));
        assertTrue(beginEnd.isEnabled());
        // and the screen opens with it enabled from then on
        assertTrue(openPreferences(main).get().findPreference("BeginEndMode").isEnabled());
    }

    @Test
    public void resetClearsTheCoreAndRestoresTheDefaults() {
        // Builds a saved state from the example loan with display 1, and patches the first array
        // so that the seven ASCII bytes at offset 16 become what the restored main display shows.
        // The display, loan amount and stored "1" checks that follow prove the state was restored
        // before Reset.
        byte[][] state = App.state(App.exampleLoan(), 1);
        System.arraycopy("1147.49".getBytes(StandardCharsets.US_ASCII), 0, state[0], 16, 7);
        App.saveState(state);
        ActivityController<MainActivity> main = App.launchMain();
        TextView display = main.get().findViewById(R.id.display);
        assertEquals("1147.49", display.getText().toString());
        ActivityController<Preferences> screen = openPreferences(main.get());
        // Main is paused while the preference screen is in front, and resumed after that screen
        // closes; the display is then compared with the core again.
        main.pause();
        assertEquals(200000, App.loanAmount(), 0);
        assertEquals("1", stored.getString("AmortizationDisplay", null));

        // The Reset row's key is its title
        Screens.tapPreference(screen.get(), R.string.reset);
        assertEquals(main.get().getString(R.string.reset_dialog_text), Screens.latestAlertMessage());
        Screens.pressAlertPositive();
        // Confirming Reset finishes the preference screen by itself.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        main.resume();

        // After Reset the loan amount is 0, periodic display is off, the stored choice is back to
        // "0", and the main display shows the core's cleared value "0.".
        assertEquals(0, App.loanAmount(), 0);
        assertFalse(CalcCore.isPeriodicAmort());
        assertEquals("0", stored.getString("AmortizationDisplay", null));
        assertEquals(CalcCore.GetMainDisplay(), display.getText().toString());
        assertEquals("0.", CalcCore.GetMainDisplay());
    }
}
