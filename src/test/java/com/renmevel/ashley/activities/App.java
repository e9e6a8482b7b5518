/*
 * Holds the steps the screen tests share: seed the saved calculator state in the default shared
 * preferences, start MainActivity and remember it, click views by their text, pick out the intents
 * a screen started, and open the amortization tape and parse its HTML rows. Seeding has to happen
 * before launchMain, because the start is what restores the state. Every test that starts main
 * screens must call tearDown afterwards: the controllers collect in a static list, and the app's
 * observers stay on the process-wide lifecycle.
 */
package com.renmevel.ashley.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.preference.PreferenceManager;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the screen tests do as the app's user and host: put a loan in the saved context, start the
 * main activity, press drawer items, open the amortization tape and read its rows.
 */
final class App {
    /**
     * Captures one tape row's four cells. The first cell must be digits; the other three may be
     * empty, because [^<]* also matches nothing.
     */
    private static final Pattern ROW = Pattern.compile(
            "<tr><td align=center>(\\d+)</td><td align=right>([^<]*)</td><td align=right>([^<]*)</td><td align=right>([^<]*)</td></tr>");

    /** The main screens started by the running test, to close at its end. */
    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    private App() {
    }

    /** Registers of the example loan: 200000 at 6% for 360 monthly periods, range 1..360. */
    static double[] exampleLoan() {
        // Twenty-one registers of 8 bytes each exactly fill the 168-byte register buffer that
        // state writes.
        double[] registers = new double[21];
        registers[0] = 200000;
        registers[1] = 6;
        registers[2] = 360;
        registers[3] = 12;
        registers[13] = 1;
        registers[14] = 360;
        return registers;
    }

    /**
     * Writes a core state (model 0, the given registers, default core preferences but the given
     * AmortizationDisplay) as Preferences.saveContext stores it, and marks the first run done, so
     * the next main start restores it.
     */
    static void saveLoan(double[] registers, int amortizationDisplay) {
        saveState(state(registers, amortizationDisplay));
    }

    /** A core state in the export layout (native byte order): header, registers, preferences. */
    static byte[][] state(double[] registers, int amortizationDisplay) {
        // All puts are absolute, so each buffer's position stays at 0, and array() returns the
        // whole fixed-size block with unwritten bytes left as allocated.
        ByteBuffer header = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder());
        header.putInt(12, 1);
        header.put(16, (byte) '0').put(17, (byte) '.');
        ByteBuffer regs = ByteBuffer.allocate(168).order(ByteOrder.nativeOrder());
        // Each register goes at byte offset 8*i. An array longer than 21 throws
        // IndexOutOfBoundsException, and a shorter one leaves the remaining slots unwritten.
        for (int i = 0; i < registers.length; i++) {
            regs.putDouble(8 * i, registers[i]);
        }
        ByteBuffer prefs = ByteBuffer.allocate(36).order(ByteOrder.nativeOrder());
        // The preference block is nine 4-byte ints (36 bytes); AmortizationDisplay goes in the
        // slot at index 4, which is byte offset 16.
        prefs.putInt(4 * 4, amortizationDisplay);
        prefs.putInt(4 * 5, 1); // DisplayRatios on
        prefs.putInt(4 * 8, 1); // MortgageDeduction on
        return new byte[][]{header.array(), regs.array(), prefs.array()};
    }

    /** Stores the arrays as Preferences.saveContext does, with the first run done. */
    static void saveState(byte[]... parts) {
        // Part i is stored as Base64 text under the key "context" + i, so the three parts of state
        // land in context0 to context2.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < parts.length; i++) {
            editor.putString("context" + i, Base64.encodeToString(parts[i], Base64.DEFAULT));
        }
        // commit writes synchronously, so an activity built right after reads the stored state.
        // Setting firstrun to false makes that start restore the state.
        editor.putBoolean("firstrun", false).commit();
    }

    static ActivityController<MainActivity> launchMain() {
        // setup drives the activity through create, start and resume before returning. The
        // controller is kept so that tearDown can close it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mains.add(main);
        return main;
    }

    static MainActivity startMain() {
        return launchMain().get();
    }

    /**
     * A start with the host's part: the process lifecycle starts, which starts receipt
     * validation. A screen an earlier test left open is still counted, so the start may go
     * unreported: then it is reported here.
     */
    static <T> T inProcess(Supplier<T> start) {
        // Registering the lifecycle-process provider initializes ProcessLifecycleOwner before the
        // start runs, so the app's observers attach to it during the start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.zenvavo.ashley3415.lifecycle-process");
        T started = start.get();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_START is dispatched only if the process hasn't reached STARTED, which avoids a second
        // start event. When an earlier test's screen still counts as started, the owner doesn't
        // move by itself, and this step reports the start.
        if (!process.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        return started;
    }

    /**
     * Undoes what a main start leaves in the process: closes the test's main screens and takes
     * the app's observers off ProcessLifecycleOwner, which outlives the test. Left there, they
     * would run the purchase flow of every earlier test's app (whose broadcasts reach every app)
     * each time a later test's app comes to the foreground.
     */
    @SuppressWarnings("unchecked")
    static void tearDown() throws Exception {
        // Closing destroys each screen, and clearing the list keeps the next test from closing
        // them again.
        for (ActivityController<MainActivity> main : mains) {
            main.close();
        }
        mains.clear();
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // LifecycleRegistry offers no way to list its observers, so its private map is read by
        // reflection. Observers whose class is nested in AshleyApplication are taken as the app's.
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        observers.setAccessible(true);
        List<LifecycleObserver> apps = new ArrayList<>();
        for (Map.Entry<LifecycleObserver, ?> entry : (Iterable<Map.Entry<LifecycleObserver, ?>>) observers.get(registry)) {
            if (entry.getKey().getClass().getEnclosingClass() == AshleyApplication.class) {
                apps.add(entry.getKey());
            }
        }
        // Removal waits until the loop has ended, because removing during iteration would change
        // the registry's map under its own iterator.
        apps.forEach(registry::removeObserver);
    }

    static double loanAmount() {
        // The core writes the amount into a buffer obtained from allocatePreference, and that
        // buffer is then read back as a double.
        ByteBuffer buffer = CalcCore.allocatePreference();
        CalcCore.getLoanAmount(buffer);
        return CalcCore.readPreferenceDouble(buffer);
    }

    /** Clicks the visible view showing the text, as a tap on a drawer item or a button. */
    static void click(Activity activity, String text) {
        // find matches on text alone, depth first, and the first match wins, so when a text
        // appears twice the earlier view in the tree gets the click.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        // Idling runs what the click posted to the main thread, such as starting a screen, before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled CharSequence text matches as well as a
        // plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The latest start of the given screen, passing over other starts (a purchase flow left
     * running by an earlier test's process lifecycle may open the subscription screen meanwhile).
     */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // Each getNextStartedActivity call removes an intent from the queue. Non-matching starts
        // ahead of the match are therefore consumed, and a second call for the same screen finds
        // its next start. Intents without a component are passed over.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** The latest start of the given screen for a result, passing over other starts. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> screen) {
        // Drains the queue of starts that carry a request code, the same way started does.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started for a result");
    }

    /** Presses the drawer's Amortization Tape item and opens the tape, once it is built. */
    static TapeView openTape(MainActivity main) {
        click(main, "Amortization Tape");
        // The tape screen is built from the very intent MainActivity sent, so it receives the same
        // extras.
        Intent intent = startedForResult(main, TapeView.class).intent;
        TapeView tape = Robolectric.buildActivity(TapeView.class, intent).setup().get();
        // Built when the progress dialog is gone and the worker has ended the tape in the core
        Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && !CalcCore.isAmort());
        // The page is loaded 400 ms after the body arrives
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return tape;
    }

    /** The page a tape screen shows. */
    static String shownTape(TapeView tape) {
        // Returns the data of the last loadDataWithBaseURL call on the tape's WebView; content
        // loaded by any other call isn't seen here.
        WebView webView = tape.findViewById(R.id.TWebView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The tape rows of a page: label, interest, principal, balance. */
    static List<String[]> rows(String html) {
        // Rows come back in page order, each holding the four captured cells as raw strings.
        List<String[]> rows = new ArrayList<>();
        Matcher matcher = ROW.matcher(html);
        while (matcher.find()) {
            rows.add(new String[]{matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4)});
        }
        return rows;
    }
}
