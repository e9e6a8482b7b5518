/*
 * Shows a loan amortization tape in a WebView, taking its HTML from the launching Intent or from a
 * tape file saved in app storage, or building the table itself in mail mode. In mail mode onCreate
 * calls runAmortization, which sets the range start in CalcCore and may run the amortization, and
 * then startTapeBuild runs buildTapeHtml on a worker thread behind a progress dialog. That thread
 * steps CalcCore through a fixed sequence of calls for each table row and posts progress, and
 * finally the finished body, through the Handler to the main thread. There setTapeParts stores the
 * parts and loadTapeHtml shows them. Mail and SaveTape export either the Intent HTML or the Intent
 * HTML plus the built parts, while the static mailBody formats loan figures read from CalcCore.
 */
package com.renmevel.ashley.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.R;
import com.renmevel.ashley.calccore.CalcCore;
import com.zenvavo.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TapeView extends BaseActivity {

    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Created with the looper of the thread that constructs the activity. The build thread posts
     * progress and the finished body through it so the dialog and WebView are only touched on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * These three parts stay empty until setTapeParts runs after a build, so exporting before then
     * uses only the Intent HTML.
     */
    private String bodyHtml = "";
    private String headerHtml = "";
    private String footerHtml = "";

    /**
     * Start and end periods arrive as double extras and are truncated to int in onCreate, so 12.0
     * becomes 12 and a missing extra becomes 0.
     */
    private int startingPeriod;
    private int endingPeriod;
    private boolean periodic;
    private double totalTd, totalInterest, totalPrincipalInterest;
    /**
     * fileContents is the saved tape file read in onCreate, tapeHtml is the Arg extra, and
     * totalsText is written by buildTapeHtml and appended to the shared text in Mail.
     */
    private String fileContents, tapeHtml, totalsText;

    /**
     * Chooses whether onCreate builds the table and how Mail assembles the shared text.
     */
    private boolean isMail = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tapeview);

        CalcCore.clearConvert();
        CalcCore.clearRecall();
        CalcCore.clearStore();

        periodic = getIntent().getBooleanExtra("com.renmevel.ashley.periodic", false);
        startingPeriod = (int) getIntent().getDoubleExtra("com.renmevel.ashley.starting", 0);
        endingPeriod = (int) getIntent().getDoubleExtra("com.renmevel.ashley.ending", 0);
        totalTd = getIntent().getDoubleExtra("com.renmevel.ashley.td", 0);
        totalInterest = getIntent().getDoubleExtra("com.renmevel.ashley.ti", 0);
        totalPrincipalInterest = getIntent().getDoubleExtra("com.renmevel.ashley.ttlpi", 0);
        isMail = getIntent().getBooleanExtra("com.renmevel.ashley.ismail", false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getBaseContext().getString(R.string.progressText));
        progressDialog.setCancelable(false);

        // Only mail mode computes a table here; otherwise the view shows the extra's HTML or a
        // saved file.
        if (isMail)
            runAmortization();

        webView = findViewById(R.id.TWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        tapeHtml = getIntent().getStringExtra("com.renmevel.ashley.Arg");
        if (tapeHtml == null)
            tapeHtml = "";
        // Uses the asset folder as base URL so relative asset references in the passed HTML
        // resolve. A later loadUrl or loadTapeHtml replaces this page.
        webView.loadDataWithBaseURL("file:///android_asset/", tapeHtml, null, "utf-8", "file:///android_asset/");
        String fileName = getIntent().getStringExtra("com.renmevel.ashley.HTML");
        if (fileName != null && fileName.length() > 0) {
            // A saved file replaces the Intent HTML in the view. It is also read line by line so
            // Mail can search it for the loan span.
            webView.loadUrl("file://" + getBaseContext().getFilesDir() + File.separator + fileName);

            try {
                File logFile = new File(getBaseContext().getFilesDir() + File.separator + fileName);
                try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                    String st;
                    while ((st = br.readLine()) != null) {
                        fileContents += st + '\n';
                    }
                }
            } catch (Exception ex) {
                Log.v("fileContents", ex.toString());
            }

            setTitle(fileName);
            ImageButton button = findViewById(R.id.TList);
            // List and save actions are hidden while a saved file is shown.
            button.setVisibility(View.INVISIBLE);
            button = findViewById(R.id.TSave);
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Converts the requested start into a range begin, stores it in a preference buffer, and only
     * pushes it to CalcCore and runs the amortization when the condition below holds. The tape
     * build starts either way.
     */
    private void runAmortization() {
        final int RangeEnd;
        final int ppy;
        double rangeBegin;
        ByteBuffer buffer;

        buffer = CalcCore.allocatePreference();
        CalcCore.getAmortRangeEnd(buffer);
        RangeEnd = (int) CalcCore.readPreferenceDouble(buffer);
        ppy = CalcCore.payPerYear();
        if (periodic) {
            rangeBegin = startingPeriod;
        } else {
            // In yearly mode the period becomes a year number using integer division: start 13,
            // offset 0, 12 payments a year gives (13 - 1) / 12 + 1 = 2. Start 1 gives 0 / 12 + 1 =
            // 1.
            rangeBegin = ((startingPeriod + CalcCore.getMonthOffset()) - 1) / CalcCore.payPerYear();
            rangeBegin += 1;
        }
        // A zero begin can occur in periodic mode when the starting extra is 0, and it is clamped
        // to the first period.
        if (rangeBegin == 0)
            rangeBegin = 1;
        CalcCore.setPreferenceValue(buffer, 0, 0, rangeBegin);
        CalcCore.setPeriodic(periodic);

        // With 12 payments a year, a range end of 6, yearly mode and no month offset, nothing is
        // pushed and the real amortization is not run.
        if (RangeEnd >= ppy || periodic || (CalcCore.getMonthOffset() > 0 && rangeBegin == 1)) {
            CalcCore.resetRepeat();
            CalcCore.pushStack(buffer);
            CalcCore.runRealAmort();
        }

        startTapeBuild();
    }

    private void startTapeBuild() {
        // The dialog is shown on the main thread before the worker starts, and setTapeParts
        // dismisses it when the body arrives.
        progressDialog.show();
        new Thread(() -> buildTapeHtml()).start();
    }

    public void Done(View v) {
        finish();
    }

    public void ListTape(View v) {
        Intent intent = new Intent(this, ListTape.class);
        startActivity(intent);
    }

    /**
     * sharingIntent only carries EXTRA_TEXT over to shareIntent. When no text was put in, such as
     * for a plain saved tape, the shared text is null. A calc core model of 0 selects the other
     * subject and attachment name.
     */
    public void Mail(View v) {
        String subject, fileName;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        if (isMail) {
            String s = getIntent().getStringExtra("com.renmevel.ashley.loan");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, htmlToPlainText(s + totalsText));
            subject = "REM Loan Details";
            fileName = "rem-loan.html";
            if (AshleyApplication.sharedInstance().GetCalcCoreModel() == 0) {
                subject = "QP Loan Details";
                fileName = "qp-loan.html";
            }
        } else {
            // For a saved file, the shared text is the slice from the loan span's opening tag up
            // to the first closing span tag, stripped by htmlToPlainText.
            if (!TextUtils.isEmpty(fileContents) && fileContents.contains("<span id=\"loan\">")) {
                int i = fileContents.indexOf("<span id=\"loan\">");
                int j = fileContents.indexOf("</span>");
                String s = fileContents.substring(i, j);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, htmlToPlainText(s));
                subject = "REM Loan Details";
                fileName = "rem-loan.html";
                if (AshleyApplication.sharedInstance().GetCalcCoreModel() == 0) {
                    subject = "QP Loan Details";
                    fileName = "qp-loan.html";
                }
            } else {
                subject = "QP Tape";
                fileName = "qp-tape.html";
            }
        }

        String content =  CalcCore.isAmort()
                ? tapeHtml
                : getIntent().getStringExtra("com.renmevel.ashley.Arg") + headerHtml + bodyHtml + footerHtml;

        // The attachment is written under temp in app storage and exposed through FileProvider. If
        // writeFile returns false, nothing is shared.
        File myFile = new File(getFilesDir(), "temp/" + fileName);
        if (Util.writeFile(myFile, content.getBytes())) {
            final String AUTHORITY = getString(R.string.file_provider_authority);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingIntent.getStringExtra(Intent.EXTRA_TEXT));
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, AUTHORITY, myFile));

            startActivity(Intent.createChooser(shareIntent, "Send mail..."));
        }
    }

    /**
     * Uses the same content choice as Mail and saves it to app-private storage as the titleTape
     * extra followed by a timestamp name. It returns without writing when the content is null or
     * empty.
     */
    public void SaveTape(View v){
        String basename = "";
        String content;

        if (!CalcCore.isAmort())
            content = getIntent().getStringExtra("com.renmevel.ashley.Arg")+ headerHtml + bodyHtml + footerHtml;
        else
            content = tapeHtml;
        basename = getIntent().getStringExtra("com.renmevel.ashley.titleTape");
        if(content == null || content.length() <= 0)
            return;
        try
        {
            String output;
            FileOutputStream outputStream;
            output = basename + timestampFileName();
            outputStream = openFileOutput(output, Context.MODE_PRIVATE);
            try {
                outputStream.write(content.getBytes());
            } finally {
                outputStream.close();
            }
            Toast.makeText(getBaseContext(), output + " saved", Toast.LENGTH_SHORT).show();
        }catch (IOException e) {
            e.printStackTrace();
            Log.v("save tape error", e.getMessage());
        }
    }

    /**
     * Runs on the main thread through the Handler. It clears the main CC context and closes the
     * dialog, then posts the WebView load to run 400 ms later instead of loading inline.
     */
    private void setTapeParts(String Header, String body, String footer){
        headerHtml = Header;
        bodyHtml = body;
        footerHtml = footer;
        ((AshleyApplication) getApplicationContext()).getMainCCContext().clear();
        progressDialog.dismiss();

        String loanHtml = getIntent().getStringExtra("com.renmevel.ashley.loan");
        handler.postDelayed(() -> loadTapeHtml(loanHtml), 400);
    }

    private void setProgressMax(int Max) {progressDialog.setMax(Max);}

    private void setProgressValue(int value) {progressDialog.setProgress(value);}

    /**
     * A built body gets an empty header and a footer that closes the page.
     */
    private void setTapeBody(String body) {setTapeParts("", body, "</body></html>");}

    private void loadTapeHtml(String loanHtml){
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // The loan extra goes first, so the view shows the loan details and then the totals and
        // table.
        String html = loanHtml + headerHtml + bodyHtml + footerHtml;

        webView.loadDataWithBaseURL("", html, mimeType, encoding, "");
    }

    /**
     * Handles only the listed tags and the amp entity, and any other markup passes through. For
     * example, "<b>Rate</b><br>5%" becomes "Rate", a newline, then "5%". Decoding &amp; last keeps
     * "&amp;lt;" as "&lt;".
     */
    private String htmlToPlainText(String s)
    {
        return s.replace("<br>", "\n")
                .replace("<br/>", "\n")
                .replace("<b>", "")
                .replace("</b>", "")
                .replace("<span id=\"loan\">", "")
                .replace("</span>", "")
                .replace("&amp;", "&");
    }

    /**
     * Runs on the worker thread and must not touch views directly, so every UI update is posted.
     * It reads interest, principal and balance for each row by calling CalcCore in a strict order,
     * and any change to that order shifts which value each read returns.
     */
    private void buildTapeHtml()
    {
        int Y1;
        double interest, principal, balance;
        int Y;
        int tableRows, Max, ContinueRangeEnd;
        DecimalFormat usd;
        StringBuilder s = new StringBuilder();
        ByteBuffer buffer;

        CalcCore.setTapeStatus(true);
        buffer = CalcCore.allocatePreference();
        usd = new DecimalFormat("$#,##0.00");
        usd.setRoundingMode(RoundingMode.HALF_UP);
        usd.setNegativePrefix("(" + usd.getPositivePrefix());
        usd.setNegativeSuffix(")");
        // The style and header row are fixed, and the first column is labelled Period or Year
        // according to the periodic flag.
        s.append("<style>.header{height:20px; background-color:#000000; color:#ffffff} tr:nth-child(odd){ background-color:#d3d3d3;}  td {height:50px;vertical-align: bottom; width:153px; border-right:1px solid #000000;border-bottom:1px solid #000000;}td:nth-child(1){ border-left:1px solid #000000 }</style><table style=\"width: 305px; background-color: white;\" cellpadding=\"2\" cellspacing=\"0\">");
        s.append("<th class=\"header\">");
        s.append(String.format("%1$s<br></th>" +
                        "<th class=\"header\">%2$s</th>" +
                        "<th class=\"header\">%3$s</th>" +
                        "<th class=\"header\">%4$s</th></tr>",
                periodic ? getBaseContext().getString(R.string.Period) : getBaseContext().getString(R.string.Year),
                getBaseContext().getString(R.string.Interest),
                getBaseContext().getString(R.string.Principal),
                getBaseContext().getString(R.string.Balance)));

        CalcCore.KeyPress(32);			//amort
        CalcCore.KeyPress(14);		//ss
        CalcCore.KeyPress(41);		//RUN AMORT

        CalcCore.getAmortRangeBegin(buffer);
        CalcCore.getAmortRangeEnd(buffer);

        // The buffer is read after both range calls, and the value is used only as the first
        // progress position.
        ContinueRangeEnd = (int) CalcCore.readPreferenceDouble(buffer);

        int firstPayment = CalcCore.getMonthOffset();
        int ppy = CalcCore.payPerYear();
        // Periodic mode gives one row per period. Yearly mode gives one per year, so start 1, end
        // 360 and 12 payments a year gives 359 / 12 + 1 = 30 rows.
        tableRows = (endingPeriod - startingPeriod) / (periodic ? 1 : ppy);
        tableRows = tableRows + 1;

        CalcCore.getLoanTerm(buffer);
        float term = (float) CalcCore.readPreferenceDouble(buffer);
        // The term truncated to int is the progress maximum, and range-end values are reported
        // against it.
        Max = (int) term;
        handler.post(() -> setProgressMax(Max));

        // When a yearly tape covers the whole term and the first payment is offset, the payments
        // run into one more year. With 360 periods, a term of 360 and an offset of 3, the row
        // count goes from 30 to 31.
        if (periodic == false && (endingPeriod - startingPeriod + 1) >= term && firstPayment > 0) {
            tableRows++;
        }

        for (Y = 0; Y < tableRows; Y++) {
            // A final copy is needed for the lambda because ContinueRangeEnd changes on every
            // pass.
            final int tmpRangeEnd = ContinueRangeEnd;
            handler.post(() -> setProgressValue(tmpRangeEnd));
            s.append("<tr><td align=center>");
            if (periodic) {
                Y1 = startingPeriod + Y;
            } else {
                // The offset shifts the year boundaries. With start 1, offset 3 and 12 a year, row
                // 0 gives 3 / 12 + 1 = 1 and row 30 gives 363 / 12 + 1 = 31.
                Y1 = (startingPeriod + firstPayment - 1 + (ppy * Y)) / ppy;
                Y1 = Y1 + 1;
            }
            s.append(String.format("%d", Y1));
            s.append("</td>");

            // The runAmort and read calls step through CalcCore results in a fixed order. The
            // interest is the second value read here, and the principal the first of the next step.
            CalcCore.runAmort(true);
            CalcCore.readStack(buffer);
            CalcCore.readPreferenceDouble(buffer);
            interest = CalcCore.readPreferenceDouble(buffer);
            s.append("<td align=right>");
            // A tiny negative such as -0.004 rounds to "($0.00)" and is shown as "$0.00".
            s.append(usd.format(interest).replace("($0.00)", "$0.00"));

            // PRINCIPAL
            CalcCore.runAmort(true);
            CalcCore.readStack(buffer);
            principal = CalcCore.readPreferenceDouble(buffer);
            s.append("</td><td align=right>");
            s.append(usd.format(principal));

            s.append("</td><td align=right>");

            // BALANCE
            CalcCore.runAmort(false);
            CalcCore.runAmort(true);
            CalcCore.readStack(buffer);
            balance = CalcCore.readPreferenceDouble(buffer);
            s.append(usd.format(balance).replace("($0.00)", "$0.00"));
            s.append("</td></tr>");

            CalcCore.runAmort(false);
            // For a GetModel value of 3423 this step-and-read is skipped, so the number of
            // CalcCore calls per row depends on the model.
            if (AshleyApplication.sharedInstance().GetModel() != 3423) {
                CalcCore.runAmort(true);
                CalcCore.readStack(buffer);
                CalcCore.readPreferenceDouble(buffer);
            }
            // range end reached so far drives the progress bar
            CalcCore.runAmort(true);
            CalcCore.getAmortRangeEnd(buffer);
            ContinueRangeEnd = (int) CalcCore.readPreferenceDouble(buffer);
        }

        s.append("</table>");

        CalcCore.getLoanPIPayment(buffer);
        CalcCore.readPreferenceDouble(buffer);

        String s1 = String.format(getBaseContext().getString(R.string.TOTALPI), usd.format(totalPrincipalInterest));
        s1 += getBaseContext().getString(R.string.TOTALI, usd.format(totalInterest));
        s1 += String.format(getBaseContext().getString(R.string.TOTALTD), usd.format(totalTd));
        // totalsText is saved before the closing span tag is added, so Mail's copy lacks it.
        // htmlToPlainText removes span tags in either case.
        totalsText = s1;
        s1 += "</span><br>";
        s1 += s.toString();
        final String html = s1;

        // The tape status is cleared right after posting, which can be before setTapeBody runs on
        // the main thread.
        handler.post(() -> setTapeBody(html));
        CalcCore.setTapeStatus(false);
    }

    private String timestampFileName(){

        // The name is built from day, month, four-digit year, 12-hour hour, minute and second,
        // with no separators.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyhhmmss");
        String date = df.format(new Date());
        return date + ".html";
    }

    /**
     * Static and independent of any activity instance. It reads loan figures from CalcCore through
     * one buffer with tape status set, and fills the body resource strings, choosing the Canadian
     * variants when that mode is on.
     */
    public static String mailBody( double rate){
        String html;
        DecimalFormat usd, number;

        CalcCore.setTapeStatus(true);
        Context context = AshleyApplication.sharedInstance().getApplicationContext();
        ByteBuffer buffer = CalcCore.allocatePreference();
        usd = new DecimalFormat("$#,##0.00");
        usd.setRoundingMode(RoundingMode.HALF_UP);
        usd.setNegativePrefix("(" + usd.getPositivePrefix());
        usd.setNegativeSuffix(")");
        number = new DecimalFormat("#.###");
        number.setRoundingMode(RoundingMode.HALF_UP);

        //loan information
        CalcCore.getLoanAmount(buffer);
        double loan_Amount;
        loan_Amount = CalcCore.readPreferenceDouble(buffer);
        String amount = usd.format(loan_Amount);
        CalcCore.getNewLoanPIPayment(buffer);
        String piPayment = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getLoanPITIPayment(buffer);
        String pitiPayment = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getLoanTotalPayment(buffer);
        String totalPayments = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getLoanTerm(buffer);
        // Years are the term divided by payments per year, with up to three decimals: 360 / 12
        // gives "30" and 90 / 12 gives "7.5".
        String years = number.format(CalcCore.readPreferenceDouble(buffer)/CalcCore.payPerYear());

        CalcCore.getLoanInterest(buffer);
        DecimalFormat percentage = new DecimalFormat("#.###");
        percentage.setRoundingMode(RoundingMode.HALF_UP);
        percentage.setNegativePrefix("(" + percentage.getPositivePrefix());
        percentage.setNegativeSuffix("%)");
        // Percentages show up to three decimals with a percent sign, so 5.25 gives "5.25%" and -1
        // gives "(1%)".
        percentage.setPositiveSuffix("%");

        String interest = percentage.format(CalcCore.readPreferenceDouble(buffer));
        String rateText = percentage.format(rate);

        CalcCore.getLoanIOPayment(buffer);
        String ioPay = usd.format(CalcCore.readPreferenceDouble(buffer));

        html = String.format(context.getString(CalcCore.isCanadianMode() ?
                                R.string.AMORTBODYCDN : R.string.AMORTBODY),
                amount, years, interest, piPayment, pitiPayment, rateText);
        html += String.format(context.getString(CalcCore.isCanadianMode() ? R.string.AMORTBODY1CDN : R.string.AMORTBODY1),
                totalPayments, ioPay);

        // costs below 10 are a percentage of the price or loan amount
        CalcCore.getPurchasePrice(buffer);
        double price = CalcCore.readPreferenceDouble(buffer);
        CalcCore.getLoanCostTax(buffer);
        double tax = CalcCore.readPreferenceDouble(buffer);
        // A value of exactly 10 is also treated as a percentage. Tax 1.2 on a price of 300000
        // gives 3600, shown as "$3,600.00", while 4500 is used as is. Adding 0 turns a negative
        // zero into positive zero before it is formatted.
        String taxText = usd.format((tax <= 10 ? tax * (price / 100.0) : tax) + 0);

        CalcCore.getLoanCostInsurance(buffer);
        double ins = CalcCore.readPreferenceDouble(buffer);
        String insText = usd.format((ins <= 10 ? ins * (price / 100.0) : ins) + 0);

        CalcCore.getLoanCostMtgInsurance(buffer);
        double mins = CalcCore.readPreferenceDouble(buffer);
        // Mortgage insurance percentages apply to the loan amount rather than the purchase price.
        String minsText = usd.format(mins <= 10 ? mins * (loan_Amount / 100.0) : mins);

        html += String.format(context.getString(R.string.AMORTBODY2), taxText, insText, minsText);

        String priceText = usd.format(price);
        CalcCore.getDownPayment(buffer);
        String downPayment = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getIncome(buffer);
        String income = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getDebts(buffer);
        String debts = usd.format(CalcCore.readPreferenceDouble(buffer));
        CalcCore.getExpenses(buffer);
        String expenses = usd.format(CalcCore.readPreferenceDouble(buffer));

        html += String.format(context.getString(R.string.AMORTBODY3), priceText, downPayment, income, debts, expenses);

        CalcCore.setTapeStatus(false);

        return html;
    }
}
