/*
 * Exercises the amortization tape screens end to end on the example loan, saved with annual
 * display. TapeView builds the tape and saves it as an .html file in the app's files directory.
 * ListTape lists those files newest first and opens, renames and deletes them, and Mail shares the
 * tape through the app's file provider. Each screen is built from the intent its predecessor
 * recorded, fetched with App.started, so the extras passed between screens are the ones the real
 * flow sends. Results on disk are checked by listing the .html files in the files directory.
 */
package com.renmevel.ashley.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The amortization tape: built from the loan in the core, saved, listed, opened, renamed,
 * deleted and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class TapeTest {
    /**
     * The year-1 row of the example loan: row number, interest, principal and remaining balance.
     * Both the saved tape and the mailed tape are checked against it.
     */
    private static final String[] YEAR_1 = {"1", "$11,933.19", "$2,456.02", "$197,543.98"};

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        // Every test starts from the example loan saved with display 0, so tapes have one row per
        // year.
        App.saveLoan(App.exampleLoan(), 0);
        main = App.startMain();
    }

    @After
    public void tearDown() throws Exception {
        App.tearDown();
    }

    private File[] tapeFiles() {
        // Only .html files count as tapes, and the list agrees: the notes.txt written below is not
        // counted.
        return context.getFilesDir().listFiles((dir, name) -> name.endsWith(".html"));
    }

    private static ListView list(ListTape screen) {
        return screen.findViewById(R.id.ListView);
    }

    private static String listed(ListTape screen, int position) {
        return (String) list(screen).getAdapter().getItem(position);
    }

    @Test
    public void tapeRowsAreSavedListedNewestFirstAndOpened() throws Exception {
        TapeView tape = App.openTape(main);
        // Saving writes a single file whose name starts with Amortization, and reports that name
        // in a toast.
        tape.findViewById(R.id.TSave).performClick();
        File[] saved = tapeFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getName() + " saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saved[0].getName().startsWith("Amortization"));
        List<String[]> rows = App.rows(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        // The saved file holds the same 30 year rows the tape showed, ending with a zero balance.
        assertEquals(30, rows.size());
        assertArrayEquals(YEAR_1, rows.get(0));
        assertArrayEquals(new String[]{"30", "$456.94", "$13,932.27", "$0.00"}, rows.get(29));

        File older = new File(context.getFilesDir(), "Older.html");
        Files.write(older.toPath(), "<p>older</p>".getBytes(StandardCharsets.UTF_8));
        // Older is dated a day back (86,400,000 ms), so the new tape sorts above it.
        assertTrue(older.setLastModified(System.currentTimeMillis() - 86400000L));
        // A file without the .html suffix in the same directory must not be listed.
        Files.write(new File(context.getFilesDir(), "notes.txt").toPath(), new byte[]{1});

        tape.findViewById(R.id.TList).performClick();
        // The list screen is built from the intent that TList started.
        ListTape screen = Robolectric.buildActivity(ListTape.class, App.started(tape, ListTape.class)).setup().get();
        String newest = saved[0].getName().replace(".html", "");
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(newest, listed(screen, 0));
        assertEquals("Older", listed(screen, 1));

        // Tapping the first row opens the newest tape; its file name reaches TapeView in the
        // com.renmevel.ashley.HTML extra.
        list(screen).performItemClick(null, 0, 0);
        Intent opened = App.started(screen, TapeView.class);
        assertEquals(newest + ".html", opened.getStringExtra("com.renmevel.ashley.HTML"));
        TapeView savedTape = Robolectric.buildActivity(TapeView.class, opened).setup().get();
        assertEquals(newest + ".html", savedTape.getTitle().toString());
        assertEquals(View.INVISIBLE, savedTape.findViewById(R.id.TSave).getVisibility());
        WebView webView = savedTape.findViewById(R.id.TWebView);
        assertEquals("file://" + saved[0].getPath(), shadowOf(webView).getLastLoadedUrl());
    }

    private static Intent mailed(TapeView tape) {
        Intent chooser = shadowOf(tape).getNextStartedActivity();
        // Mail may start other activities first, and those are skipped until the chooser is found.
        // The chooser's EXTRA_INTENT is the send intent; if no chooser was started, the loop
        // reaches a null intent and throws.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) { // passing over other starts
            chooser = shadowOf(tape).getNextStartedActivity();
        }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aTapeIsRenamedAndDeletedInTheList() throws Exception {
        File dir = context.getFilesDir();
        for (String name : new String[]{"First.html", "Second.html", "Third.html"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        App.click(main, "Saved Tapes");
        ListTape screen = Robolectric.buildActivity(ListTape.class, App.started(main, ListTape.class)).setup().get();
        ListView list = list(screen);
        int third = 0;
        // Row positions follow file dates, so the test looks Third up by name.
        while (!"Third".equals(listed(screen, third))) {
            third++;
        }

        // The long click opens the edit dialog with the current name filled in; its neutral button
        // renames the tape and its negative button asks to delete it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, third, third);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_tape_rename);
        assertEquals("Third", name.getText().toString());
        name.setText("Loan (30 years)");
        Screens.pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new File(dir, "Loan (30 years).html").exists());
        assertFalse(new File(dir, "Third.html").exists());
        // The renamed tape moves to the top of the list.
        assertEquals("Loan (30 years)", listed(screen, 0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Screens.pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        // Delete asks for confirmation, naming the tape; the positive button removes the file and
        // its row, leaving two tapes.
        assertEquals("Delete Loan (30 years)?", Screens.latestAlertMessage());
        Screens.pressAlertPositive();
        assertFalse(new File(dir, "Loan (30 years).html").exists());
        assertEquals(2, list.getAdapter().getCount());

        // Delete All removes every .html file after a single confirmation and empties the list.
        App.click(screen, "Delete All");
        Screens.pressAlertPositive();
        assertEquals(0, tapeFiles().length);
        assertEquals(0, list.getAdapter().getCount());
    }

    private String sharedFile(Intent share) throws Exception {
        // The stream is a content URI, so it is read through the ContentResolver, as a receiving
        // app would read it.
        try (InputStream in = context.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mailSharesTheTapeThroughTheFileProvider() throws Exception {
        TapeView tape = App.openTape(main);
        App.click(tape, "Mail");
        Intent share = mailed(tape);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("QP Loan Details", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text starts with the loan summary; the attachment is the tape HTML, with the
        // same details in bold followed by the year rows.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Loan Amount: $200,000.00\n"));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(context.getString(R.string.file_provider_authority), stream.getAuthority());

        String shared = sharedFile(share);
        assertTrue(shared.contains("<b>Loan Amount:</b> $200,000.00"));
        assertArrayEquals(YEAR_1, App.rows(shared).get(0));

        // A saved tape mails the loan details cut out of its file, and the file, in amortization too
        tape.findViewById(R.id.TSave).performClick();
        tape.findViewById(R.id.TList).performClick();
        ListTape screen = Robolectric.buildActivity(ListTape.class, App.started(tape, ListTape.class)).setup().get();
        list(screen).performItemClick(null, 0, 0);
        TapeView savedTape = Robolectric.buildActivity(TapeView.class, App.started(screen, TapeView.class)).setup().get();
        CalcCore.runRealAmort();
        App.click(savedTape, "Mail");
        Intent savedShare = mailed(savedTape);
        assertTrue(savedShare.getStringExtra(Intent.EXTRA_TEXT).startsWith("Loan Amount: $200,000.00\n"));
        // A saved tape's attachment is its file's text with one newline added at the end.
        assertEquals(new String(Files.readAllBytes(tapeFiles()[0].toPath()), StandardCharsets.UTF_8) + "\n", sharedFile(savedShare));
    }
}
