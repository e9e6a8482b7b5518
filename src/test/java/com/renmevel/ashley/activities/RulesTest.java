/*
 * Pins the rules behind the screens one at a time. It checks the row count and label column of the
 * amortization tape for annual and periodic display, and the characters and length the rename
 * dialog accepts for a tape name. It also checks how a rename reacts to a name already taken, that
 * a saved context holding a wrongly sized array is ignored, and how Preferences.CCPref types and
 * writes preference keys for CalcCore. Tapes are listed by writing one-byte .html files into the
 * app's files directory before ListTape is built, so the list reads them from disk. Each test ends
 * with App.tearDown.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/**
 * The rules the screens rest on: how many tape rows and which labels, which tape names are taken,
 * which saved contexts are restored, and how preference keys are typed for the core.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        App.tearDown();
    }

    @Test
    public void anAnnualTapeWithAFirstPaymentOffsetHasOneMoreYear() {
        double[] loan = App.exampleLoan();
        loan[4] = 3; // the first year has 9 payments
        App.saveLoan(loan, 0);
        List<String[]> rows = App.rows(App.shownTape(App.openTape(App.startMain())));

        // Saved with display 0, the example loan gives 30 year rows, as in TapeTest; with a short
        // first year the payments spill into a 31st row, whose principal of $3,561.63 brings the
        // balance to $0.00.
        assertEquals(31, rows.size());
        // The first column numbers the rows 1, 2, 3 and onwards with no gaps.
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(i + 1), rows.get(i)[0]);
        }
        // Row 1 sums only the first year's nine payments, so its interest of $8,963.74 is below
        // the full first year's $11,933.19 shown in TapeTest.
        assertArrayEquals(new String[]{"1", "$8,963.74", "$1,828.17", "$198,171.83"}, rows.get(0));
        assertArrayEquals(new String[]{"31", "$35.68", "$3,561.63", "$0.00"}, rows.get(30));
    }

    @Test
    public void aPeriodicTapeHasARowPerPeriod() {
        double[] loan = App.exampleLoan();
        loan[14] = 12;
        // Saved with display 1, the tape has one row per period under a Period header instead of
        // one per year; with this loan that is 12 rows.
        App.saveLoan(loan, 1);
        String tape = App.shownTape(App.openTape(App.startMain()));
        List<String[]> rows = App.rows(tape);

        assertTrue(tape.contains("<th class=\"header\">Period<br></th>"));
        assertEquals(12, rows.size());
        // The first period charges $1,000.00 of interest and repays $199.10, which leaves
        // $199,800.90 of the $200,000 loan.
        assertArrayEquals(new String[]{"1", "$1,000.00", "$199.10", "$199,800.90"}, rows.get(0));
        assertEquals("12", rows.get(11)[0]);
    }

    /**
     * Finds the row showing the given name by comparing adapter items, and fails outright when the
     * name is not listed rather than returning a wrong position.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /** Long-clicks the tape's row and answers the edit dialog's name box. */
    private static EditText edit(ListView list, String name) {
        int position = position(list, name);
        // The long-click listener is called directly with a null view, and the position is passed
        // again as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The rename box lives in the latest AlertDialog, the one the long click showed.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_tape_rename);
    }

    private ListView tapeList(String... names) throws Exception {
        for (String name : names) {
            // The list only cares about the .html name, so each file holds a single byte.
            Files.write(new File(context.getFilesDir(), name + ".html").toPath(), new byte[]{'x'});
        }
        ListTape screen = Robolectric.buildActivity(ListTape.class).setup().get();
        return screen.findViewById(R.id.ListView);
    }

    @Test
    public void aNewNameTakesOnlyLettersDigitsAndSomeMarksUpTo25() throws Exception {
        EditText name = edit(tapeList("Loan"), "Loan");
        name.setText("");
        // Appended text goes through the box's input filters; "a/b" contains a refused character
        // and is dropped whole, so the box stays empty.
        name.getText().append("a/b");
        assertEquals("", name.getText().toString());
        // Letters, digits, the underscore, space, parentheses, period, hyphen and comma are all
        // accepted.
        name.getText().append("Loan_1 (2).v-3,x");
        assertEquals("Loan_1 (2).v-3,x", name.getText().toString());
        // The box already holds 16 characters, so only 9 of the 10 digits fit under the
        // 25-character limit.
        name.getText().append("0123456789");
        assertEquals("Loan_1 (2).v-3,x012345678", name.getText().toString());
    }

    @Test
    public void aNameClashIgnoringCaseLeavesTheTapeButItsOwnNameInAnotherCaseRenames() throws Exception {
        ListView list = tapeList("Older", "Loan");
        File dir = context.getFilesDir();

        // "older" differs from the existing Older only in case; the clash is found ignoring case,
        // so the neutral rename button leaves both files as they were.
        edit(list, "Loan").setText("older");
        Screens.pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new File(dir, "Loan.html").exists());
        assertTrue(new File(dir, "Older.html").exists());

        // A rename to the tape's own name in another case is allowed, and it renames the file on
        // disk.
        edit(list, "Loan").setText("LOAN");
        Screens.pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("LOAN", list.getAdapter().getItem(0));
        assertFalse(new File(dir, "Loan.html").exists());
        assertTrue(new File(dir, "LOAN.html").exists());
    }

    @Test
    public void aSavedContextWithAnArrayOfTheWrongLengthIsNotRestored() {
        byte[][] state = App.state(App.exampleLoan(), 1);
        // The second array is replaced by one of 160 bytes, whose size does not match. The whole
        // saved context is therefore rejected: the loan amount stays 0, and periodic display stays
        // off even though the state asked for it.
        state[1] = new byte[160];
        App.saveState(state);
        App.startMain();

        assertEquals(0, App.loanAmount(), 0);
        assertFalse(CalcCore.isPeriodicAmort());
    }

    @Test
    public void corePreferencesAreListsOrTogglesAndFxModeIsTheAppsOwn() {
        App.startMain();
        assertEquals(3, new Preferences.CCPref("HoldDecimalPlaces").type);
        assertEquals(4, new Preferences.CCPref("HoldPayments").type);
        assertEquals(-1, new Preferences.CCPref("HapticFeedback").type);
        // Write returns null for a key it does not handle and non-null once HoldPayments is
        // written; a fresh CCPref then reads the written value 1 back.
        assertNull(Preferences.CCPref.Write(context, "NoSuchKey", 1));
        assertNotNull(Preferences.CCPref.Write(context, "HoldPayments", 1));
        assertEquals(1, new Preferences.CCPref("HoldPayments").value);

        // FX mode is no core preference: it starts the core again as model 5 and saves that
        assertNull(Preferences.CCPref.Write(context, "FXMode", 1));
        // The first exported context array begins with the model number, stored as an int in the
        // device's native byte order, so reading it that way gives 5.
        byte[] header = AshleyApplication.sharedInstance().getMainCCContext().exportContext()[0];
        assertEquals(5, ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt(0));
    }
}
