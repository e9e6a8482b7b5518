/*
 * Connects Java code to a native calculator engine. Loading the class loads the "calccore"
 * library, and the static native methods then send key presses, read display strings and
 * annunciators, and return numbers through caller-supplied ByteBuffers. Each instance also holds a
 * table that getMessage uses to turn raw display labels into readable descriptions. The nested
 * Context class keeps an integer handle for a native state and orders the save, clear, reset and
 * restore calls around it. Groups of int constants name engine codes, preference kinds and
 * actions, and annunciator slots.
 */
package com.renmevel.ashley.calccore;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CalcCore {
    static {
        // This runs once, during class initialization. If the library can't be found, the
        // UnsatisfiedLinkError propagates out of initialization, and later uses of the class fail
        // with NoClassDefFoundError, so none of the natives below can run before this succeeds.
        System.loadLibrary("calccore");
    }

    /**
     * These selectors are public static but not final, so any code can reassign them and readers
     * always get the current value rather than an inlined constant. eUpperAnnunciators has no
     * initializer and so starts at 0, which makes the four fields 0 through 3.
     */
    public static int eMainDisplay = 1;
    public static int eUpperAnnunciators;
    public static int eMainAnnunciators = 3;
    public static int eFractionDisplay = 2;

    
    /**
     * Twenty-three codes, numbered 0 to 22 with no gaps or repeats. The digits in the names don't
     * follow the numeric order, so the next free value is 23 no matter where a new line goes in
     * the list.
     */
    public static final int eCalc3415 = 0;
    public static final int eCalc3420 = 1;
    public static final int eCalc3410 = 2;
    public static final int eCalc3405 = 3;
    public static final int eCalc3440 = 4;
    public static final int eCalc3430 = 5;
    public static final int eCalc43430 = 6;
    public static final int eCalc3422 = 7;
    public static final int eCalc3400 = 8;
    public static final int eCalc3401 = 9;
    public static final int eCalc3402 = 10;
    public static final int eCalc3403 = 11;
    public static final int eCalc3404 = 12;
    public static final int eCalc3423 = 13;
    public static final int eCalc43442 = 14;
    public static final int eCalc0000 = 15;
    public static final int eCalc3416 = 16;
    public static final int eCalc3421 = 17;
    public static final int eCalc3411 = 18;
    public static final int eCalc3406 = 19;
    public static final int eCalc3442 = 20;
    public static final int eCalc3425 = 21;
    public static final int eCalc34431 = 22;

    
    
    
    /**
     * This is an inner (non-static) class, so an instance can only be made through an existing
     * CalcCore object, for example calc.new prefData(). Its package-private fields start as 0,
     * null and null.
     */
    public class prefData
    {
        int choice;
        String str;
        /**
         * The declared type is the prefType class, which holds only constants, so this field holds
         * null or a prefType object and can't take one of the ptXxx int codes directly.
         */
        prefType type;
    };
    
    /**
     * Same rule as prefData: it needs an enclosing CalcCore instance, and all three fields start
     * at zero.
     */
    public class creg
    {
        double dvalue;
        int iType;
        int iDecimalPlaces;
    };    

    
    public class prefType
    {
        /**
         * Static final ints are allowed inside this inner class because they are compile-time
         * constants. The codes run from -1 for unknown up to 6 with no gaps, and they are used as
         * plain ints, as in prefType.ptLength.
         */
        public static final int ptUnknown = -1, ptLength = 0, ptArea = 1, ptVolume = 2, ptMultiChoice = 3, ptOnOff = 4, ptAngle = 5, ptWeightVolume = 6;
    };

    public class prefAction
    {
        /**
         * These are package-private, so only code in com.renmevel.ashley.calccore can read them.
         * The values run from -1 to 8 consecutively.
         */
        static final int UnknownAction = -1, HoldDecimalPlaces = 0, HoldPayments = 1, TaxInsurance = 2, MortgageInsurance = 3, AmortizationDisplay = 4,
                DisplayRatios = 5, BeginEndMod = 6, InsuranceBasis = 7, MortgageDeduction = 8;
    };
    
    /**
     * Same value as ciNumOfAnnunciators further down. The AN_ codes only reach 54, so indices 55
     * to 60 have no named constant in this class.
     */
    public static final int numAnnunc = 61;

    // Display labels mapped to readable descriptions; later entries overwrite earlier ones with the same key
    private Map<String, String> messages;
    
    /**
     * Every CalcCore built runs all of these puts into its own new map; nothing is shared between
     * instances.
     */
    public CalcCore() {
        
        messages = new HashMap<>();
        messages.put("Cancel", "Cancel");
        messages.put("Factory Reset", "Factory Reset");
        messages.put("RESETTEXT", "Press the Factory Reset button to clear all registers and return your calculator "
                + "to factory default settings, or press the Cancel button to keep your calculator\ufffds "
                + "current register and setting values.");
        messages.put("This device is not configured for sending email", "This device is not configured for sending email");
        
        // DED is put three times in this constructor and only the last put counts, so
        // getMessage("DED") returns "Mortgage Interest Deduction", not the text on this line.
        messages.put("DED", "Mortgage Interest Tax Deduction");
        // 5VG is replaced twice later, first by "SAVED" and finally by "Rent vs. Buy", which is
        // the value getMessage returns. Changing this line alone has no effect.
        messages.put("5VG", "Income Tax Savings");
        messages.put("BRKT", "Income Tax Bracket %");
        messages.put("NET", "Income Tax Savings");
        messages.put("DED", "Mortgage Interest Deduction");
        // Keys match exactly, spaces included: "REM " with a trailing space and "REM" further down
        // are two separate entries, and a label padded any other way falls back to itself in
        // getMessage.
        messages.put("REM ", "Remaining Term");
        messages.put("BAL ", "Remaining Balance");
        messages.put("AMRT", "Amortization");
        messages.put("REM ", "Remaining Term");
        messages.put("BAL ", "Remaining Balance");
        messages.put("AMRT", "Amortization");
        messages.put("REM", "Remaining Term");
        messages.put("DED", "Mortgage Interest Deduction");
        messages.put("CAP", "Lifetime Cap");
        messages.put("CAP ", "Lifetime Cap");
        messages.put("CAP REACHED", "CAP REACHED");
        messages.put("ARM #", "ARM Payment #");
        messages.put("5HFT", "Shift");
        messages.put("ALL", "ALL");
        messages.put("RCL", "Recall");
        messages.put("BLD ", "BLD ");
        messages.put("ALL", "ALL");
        messages.put(" CLEArEd", " CLEARED");
        messages.put("  rE5Et ", "  RESET ");
        messages.put("ALL", "ALL");
        messages.put("SET", "SET");
        messages.put("SHFT", "Shift");
        // "5T0" with a zero and "5TO" with a letter O are both registered, and each gives "Store".
        messages.put("5T0", "Store");
        messages.put("5TO", "Store");
        messages.put("USA", "USA");
        messages.put("CMHC", "CMHC");
        messages.put("CDN ", "CDN ");
        messages.put("CMHC", "CMHC");
        messages.put("C-MI", "C-MI");
        messages.put("P+I ", "P&I ");
        messages.put("PITH", "PITH");
        messages.put("C-MI", "C-MI");
        messages.put("TTL ", "Total");
        messages.put(" HI ", " HI ");
        messages.put("FRI", "Friday");
        messages.put("5AT", "Saturday");
        messages.put("5UN", "Sunday");
        messages.put("MON", "Monday");
        messages.put("TUE", "Tuesday");
        messages.put("WED", "Wednesday");
        messages.put("THU", "Thursday");
        messages.put("HI", "HI");
        messages.put("  Error  ", "  Error  ");
        messages.put("MRM ", "MRM ");
        messages.put("PAP ", "PAP ");
        messages.put("DIV ", "Division");
        messages.put("TVM ", "Time-Value-of-Money");
        messages.put("TYP", "TYP");
        messages.put("ENT ", "Entry");
        messages.put("PPY ", "Payments Per Year");
        messages.put("QL  ", "Qualifying");
        messages.put("NTE ", "NTE ");
        messages.put("IRR.", "Internal Rate of Return");
        messages.put("Error ", "Error ");
        messages.put(" CLr FL0 ", " CLr FL0 ");
        messages.put("  CF dEL ", "  CF dEL ");
        messages.put("  FULL   ", "  FULL   ");
        messages.put(" CF FULL ", " CF FULL ");
        messages.put("  FULL   ", "  FULL   ");
        messages.put("rECA5t  ", "rECA5t  ");
        messages.put("rECA5t ", "rECA5t ");
        // "Bi" expands to BI-WEEKLY, while the longer keys start with "Bi-Weekly Loan ". That
        // prefix plus a label forms a key of its own; for example, "Bi-Weekly Loan 5HFT" below
        // maps to plain "Shift".
        messages.put("Bi", "BI-WEEKLY");
        messages.put("Bi-Weekly Loan ", "Bi-Weekly Loan ");
        messages.put("Bi-Weekly Loan P+I", "Bi-Weekly Loan P&I");
        messages.put("M-#", "Memory Register #");
        messages.put("Bi-Weekly Loan 5HFT", "Shift");
        messages.put("C-#", "Cash Flow #");
        messages.put("C-0", "Initial Investment");
        messages.put("CF ", "Cash Flow ");
        messages.put("F-#", "Frequency #");
        messages.put("Inv = ", "Inv = ");
        messages.put("CF", "CF");
        messages.put(" Ins ", " Ins ");
        messages.put(" Rcl ", "Recall ");
        
        // "C" maps to "Cash Flow" here, but a later put stores "C" -> "C", so the final lookup
        // returns "C".
        messages.put("C", "Cash Flow");
        messages.put("EROR", "Entered Rate of Return %");
        messages.put("EB", "EB");
        // Identity entries such as "P" -> "P" give the same text that getMessage already returns
        // for an unknown key, so they only change results if their value is edited.
        messages.put("P", "P");
        messages.put("AP", "AP");
        messages.put("", "");
        messages.put("PER", "PERIODIC");
        messages.put("ANN", "ANNUAL");
        messages.put("B", "B");
        messages.put("T", "T");
        messages.put("T", "T");
        messages.put("P", "P");
        messages.put("R", "R");
        messages.put("I", "I");
        messages.put("N", "N");
        messages.put("T", "T");
        messages.put("#", "#");
        messages.put("P", "P");
        messages.put("T", "T");
        messages.put("S", "S");
        messages.put("T", "T");
        messages.put("E", "E");
        messages.put("R", "R");
        messages.put("F", "F");
        messages.put("V", "V");
        messages.put("%", "%");
        messages.put("BUY", "BUY");
        messages.put("SELL", "SELL");
        messages.put("YIELD", "YIELD");
        messages.put("MARGIN", "MARGIN");
        messages.put("MARKUP", "MARKUP");
        messages.put("SQFT", "SQFT");
        messages.put("SQM ", "SQM ");
        messages.put("FEET", "FEET");
        messages.put("MET ", "MET ");
        messages.put("MI% ", "MI% ");
        messages.put("P/Y ", "Payments Per Year");
        messages.put("Q-R ", "Q-R ");
        messages.put("INS ", "INS ");
        messages.put("DEC ", "DEC ");
        messages.put("0 M", "0 M");
        messages.put("1 M", "1 M");
        messages.put("3 M", "3 M");
        messages.put("12M", "12M");
        messages.put("36M", "36M");
        messages.put("ALT", "ALT");
        messages.put("YRS", "YRS");
        messages.put("YR5", "YR5");
        messages.put("TYP", "TYP");
        messages.put("CDN", "CDN");
        messages.put("APR", "APR %");
        messages.put("FIN", "Total Finance Charges");
        messages.put("AMT", "Amount Financed");
        messages.put("TTL", "Total of Payments");
        messages.put("P&&I", "P&&I");
        messages.put("PI ", "P&I ");
        messages.put("MI ", "MI ");
        messages.put("PIMI", "PIMI");
        messages.put("OF5T", "Offset");
        messages.put("ODI", "Odd-Days Interest");
        messages.put("5VG", "SAVED");
        messages.put("EFF", "EFF");
        messages.put("ROI ", "ROI ");
        messages.put("ENT", "Entered Income and Debt Ratios");
        messages.put("BQUAL", "Buyer Qualifying");
        messages.put("ACT", "Actual Income and Debt Ratios");
        messages.put("ACT", "Actual Income and Debt Ratios");
        messages.put("UNR", "Buyer Qualifying - Unrestricted");
        messages.put("ACT", "Actual Income and Debt Ratios");
        messages.put("REQ", "Buyer Qualifying");
        messages.put("ALW", "Buyer Qualifying");
        messages.put("EXC", "Exceed");
        messages.put("MEM", "MEM");
        messages.put("MAIL", "");
        messages.put("ENTERED", "ENTERED");
        messages.put("Qual", "QUAL");
        messages.put("1", "1");
        messages.put("2", "2");
        messages.put("ALWB", "ALLOWABLE");
        messages.put("M", "MORTGAGE");
        messages.put("ARM", "ARM");
        messages.put("1ST", "1ST");
        messages.put(":", ":");
        messages.put("IntOnly", "I/O");
        messages.put("2ND", "2ND");
        messages.put("TD", "TD");
        messages.put("TT", "TT");
        messages.put("L", "LOAN");
        messages.put("A", "AMOUNT");
        messages.put("PRIN", "PRIN");
        messages.put("AND", "AND");
        messages.put("INT", "INTEREST");
        messages.put("INT.", "INT");
        messages.put("BAL", "BALANCE");
        messages.put("PRIN.", "PRINCIPAL");
        messages.put("PR", "SALES PRICE");
        messages.put("HP", "HOME PRICE");
        messages.put("COMPARABLE", "COMPARABLE");
        messages.put("MAX", "MAX");
        messages.put("MO", "MO");
        messages.put("IN", "IN");
        messages.put("C", "C");
        messages.put("IN", "IN");
        messages.put("T", "T");
        messages.put("AX", "AX");
        messages.put("DN", "DOWN");
        messages.put("PMT", "PAYMENT");
        messages.put("PMT ", "PAYMENT");
        messages.put("TERM", "TERM");
        messages.put("T", "T");
        messages.put("ER", "ER");
        messages.put("MO.", "MONTHLY");
        messages.put("FV", "FUTURE VALUE");
        messages.put("INS.", "INSURANCE");
        messages.put("INS", "INS");
        messages.put("DEBT", "DEBT");
        messages.put("EXP", "EXPENSES");
        messages.put("AFTER-TAX", "AFTER-TAX");
        messages.put("SAVINGS", "SAVINGS");
        messages.put("ADJUSTED", "ADJUSTED");
        messages.put("TERM2", "- TERM");
        messages.put("1ST2ND", "1st LTV – 2nd LTV");
        messages.put("REQ.", "REQUIRED");

        messages.put("%", "%");
        
        
        // Keys in this block keep the display's mixed case, digits and padding exactly. Most map
        // to themselves; only a few, such as "  nonE   ", " no Cdn  " and "  0FL0   ", get a
        // rewritten value.
        messages.put("  nonE   ", "None");
        messages.put(" qP3 1.00 ", " qP3 1.00 ");
        messages.put("     1.00 ", "     1.00 ");
        messages.put(" no CdA  ", " no CdA  ");
        messages.put(" no Cdn  ", "No Canadian");
        messages.put(" 0FF 0.00 ", " 0FF 0.00 ");
        messages.put("H0LdEntry", "H0LdEntry");
        messages.put(" 0FF 12.00", " 0FF 12.00");
        messages.put("H0LdEntry", "H0LdEntry");
        messages.put(" PrE55 1 ", " PrE55 1 ");
        messages.put(" At End  ", " At End  ");
        messages.put("d1g1t n-n", "d1g1t n-n");
        messages.put("d1g1t 1-n", "d1g1t 1-n");
        messages.put("Ent - Ent", "Ent - Ent");
        messages.put("  1 - Ent", "  1 - Ent");
        messages.put(" U5A dAtE", " U5A dAtE");
        messages.put(" EUr dAtE", " EUr dAtE");
        messages.put("      U5A", "      U5A");
        // Replaced near the end of the constructor: "      Cdn" finally maps to "Canadian" and "
        // U5A" to "USA".
        messages.put("      Cdn", "      Cdn");
        messages.put(" AnnuA1  ", " AnnuA1  ");
        messages.put(" PEr1od  ", " PEr1od  ");
        messages.put(" HOLd Pct.", " HOLd Pct.");
        messages.put(" HOLd ALL", " HOLd ALL");
        messages.put(" Clr OFF ", " Clr OFF ");
        messages.put(" Clr-Clr ", " Clr-Clr ");
        messages.put(" C1r 0FF ", " C1r 0FF ");
        messages.put(" H0Ld Pct.", " H0Ld Pct.");
        messages.put(" H0Ld ALL", " H0Ld ALL");
        messages.put(" C1r-C1r ", " C1r-C1r ");
        messages.put("     6.00 ", "     6.00 ");
        messages.put("     5.00 ", "     5.00 ");
        messages.put("     ALL ", "     ALL ");
        messages.put("     1.00 ", "     1.00 ");
        messages.put("  nonE   ", "None");
        messages.put("     ALL ", "     ALL ");
        messages.put("  CLEAr? ", "  CLEAr? ");
        messages.put(" no []   ", " no []   ");
        messages.put("    []   ", "    []   ");
        messages.put(" CdA ", " CdA ");
        messages.put(" U5A ", " U5A ");

        messages.put(" CAP ", " Lifetime Cap");
        messages.put(" U5  dAtE", " U5  dAtE");
        messages.put(" Eur dAtE", " Eur dAtE");
        messages.put(" U5  nbr ", " U5  nbr ");
        messages.put(" Eur nbr ", " Eur nbr ");
        messages.put("   End   ", "   End   ");
        messages.put("   bE9   ", "   bE9   ");
        messages.put("U5E Pr1CE", "U5E Pr1CE");
        messages.put(" U5E L0An", " U5E L0An");
        messages.put("  0FL0   ", "Overflow");
        messages.put(" no U5A  ", "No USA");
        // getMessage does only one lookup, so "RNT" yields "RENT" and not the "Rent vs. Buy"
        // stored under "RENT" on the next line.
        messages.put("RNT", "RENT");
        messages.put("RENT", "Rent vs. Buy");
        messages.put("SAVE", "SAVE");
        messages.put("5VG", "Rent vs. Buy");
        messages.put("INC", "INCOME");
        messages.put("BRKT", "Income Tax Bracket %");
        messages.put("LTV", "Loan to Value");
        messages.put("LTV.", "Loan to Value %");
        messages.put("INV ", "INV ");
        messages.put("CMHC", "CMHC");
        messages.put("C-MI", "C-MI");
        messages.put("P/Y", "Payments Per Year");
        messages.put("CDN", "CDN");
        messages.put("U5A ", "U5A ");
        messages.put("PITI", "PITI");
        messages.put("TTL.", "Total");
        messages.put("P+I", "P&I");
        messages.put("I/O", "Interest-Only");
        messages.put("U5A ", "U5A ");
        messages.put("EAR ", "EAR ");
        messages.put("EFF ", "EFF ");
        messages.put("CDN ", "CDN ");
        messages.put("USA ", "USA ");
        messages.put("5TRT", "5TRT");
        messages.put("30Y ", "30Y ");
        messages.put("15Y ", "15Y ");
        messages.put("DEF ", "DEF ");
        messages.put("STR", "STR");
        messages.put("5TRT", "5TRT");
        messages.put("5TRT", "5TRT");
        messages.put("STR", "STR");
        messages.put("5TRT", "5TRT");
        messages.put("INV", "INV");
        messages.put("ROI", "ROI");
        messages.put("2ND", "2ND");
        messages.put("15T ", "15T ");
        messages.put("2ND ", "2ND ");
        messages.put("NTE", "NTE");
        messages.put("EFF", "EFF");
        messages.put("CMB", "1st and 2nd TD Combined");
        messages.put("PM1 ", "PM1 ");
        messages.put("PIMI", "PIMI");
        // "EQV " is overwritten three lines down, so it ends as "Equivalent Single Loan w/ MI",
        // the same text as "EQVM". "EQV" without the space keeps "Equivalent Single Loan".
        messages.put("EQV ", "Equivalent Single Loan");
        messages.put("EQVM", "Equivalent Single Loan w/ MI");
        messages.put("EQV", "Equivalent Single Loan");
        messages.put("EQV ", "Equivalent Single Loan w/ MI");
        messages.put("SLOAN", "Combo to Single Loan Comparison");
        // "2ND" was first stored as itself; here and again below it becomes "2nd Trust Deed",
        // which is its final value. "15T " and "15T" end the same way with "1st Trust Deed".
        messages.put("ADJ", "2nd Trust Deed");
        messages.put("2ND", "2nd Trust Deed");
        messages.put("2ND ", "2nd Trust Deed");
        messages.put("CMB1", "1st Trust Deed");
        messages.put("1ST", "1st Trust Deed");
        messages.put("15T ", "1st Trust Deed");
        messages.put("CMB2", "2nd Trust Deed");
        messages.put("2ND", "2nd Trust Deed");
        messages.put("1ST", "1st Trust Deed");
        messages.put("15T", "1st Trust Deed");
        messages.put("IRR ", "Internal Rate of Return %");
        messages.put("NPV ", "Net Present Value");
        messages.put("NFV ", "Net Future Value");
        messages.put("SQFT", "Square Feet");
        messages.put("SQM ", "Square Meter");
        messages.put("FEET", "Feet");
        messages.put("MET ", "Meter");
        // These later puts override earlier identity entries: "CDN " now returns "Canadian", "U5A
        // " returns "USA", and both "EFF " and "EFF" return "Effective Interest Rate".
        messages.put("CDN ", "Canadian");
        messages.put("U5A ", "USA");
        messages.put("EFF ", "Effective Interest Rate");
        messages.put("EFF", "Effective Interest Rate");
        messages.put("C-MI", "CMHC Mortgage Loan Insurance");
        messages.put("      Cdn", "Canadian");
        messages.put("      U5A", "USA");
        // Prefixed keys give separate, usually longer texts for the same labels. A prefixed key
        // with no entry, such as "Bi-Weekly Loan SHFT", comes back from getMessage unchanged.
        messages.put("Bi-Weekly Loan APR", "Bi-Weekly Loan APR %");
        messages.put("Bi-Weekly Loan FIN", "Bi-Weekly Loan Ttl. Fin. Charges");
        messages.put("Bi-Weekly Loan AMT", "Bi-Weekly Loan Amount Financed");
        messages.put("Bi-Weekly Loan TTL", "Bi-Weekly Loan Total of Payments");
        messages.put("Bi-Weekly Loan TTL.", "Bi-Weekly Loan Total");
        messages.put("Bi-Weekly Loan PI ", "Bi-Weekly Loan P&I");
        messages.put("Bi-Weekly Loan I/O", "Bi-Weekly Loan Interest-Only");
        messages.put("Bi-Weekly Loan 15T ", "Bi-Weekly Loan 1st Trust Deed");
        messages.put("Bi-Weekly Loan 2ND ", "Bi-Weekly Loan 2nd Trust Deed");
        messages.put("Bi-Weekly Loan RENT", "Bi-Weekly Loan Rent vs. Buy");
        messages.put("Bi-Weekly Loan LTV.", "Bi-Weekly Loan Loan to Value");
        messages.put("Bi-Weekly Loan RCL", "Bi-Weekly Loan Recall");
        messages.put("Bi-Weekly Loan BRKT", "Bi-Weekly Loan Tax Bracket %");
        messages.put("Bi-Weekly Loan 5TO", "Bi-Weekly Loan Store");
        messages.put("Bi-Weekly Loan P/Y", "Bi-Weekly Loan Payments Per Year");
        messages.put("Bi-Weekly Loan OF5T", "Bi-Weekly Loan Offset");
        messages.put("Bi-Weekly Loan NET", "Bi-Weekly Loan Income Tax Savings");
        messages.put("Bi-Weekly Loan DIV ", "Bi-Weekly Loan Division");
        messages.put("Bi-Weekly Loan ODI", "Bi-Weekly Loan Odd-Days Interest");
        messages.put("Bi-Weekly Loan M-#", "Bi-Weekly Loan Memory Register #");
        messages.put("Bi-Weekly Loan M-##", "Bi-Weekly Loan Memory Register #");
        messages.put("Bi-Weekly Loan ENT ", "Bi-Weekly Loan Entry");
        messages.put("Bi-Weekly Loan PPY ", "Bi-Weekly Loan Payments Per Year");
        messages.put("Bi-Weekly Loan MON", "Bi-Weekly Loan Monday");
        messages.put("Bi-Weekly Loan TUE", "Bi-Weekly Loan Tuesday");
        messages.put("Bi-Weekly Loan WED", "Bi-Weekly Loan Wednesday");
        messages.put("Bi-Weekly Loan THU", "Bi-Weekly Loan Thursday");
        messages.put("Bi-Weekly Loan FRI", "Bi-Weekly Loan Friday");
        messages.put("Bi-Weekly Loan 5AT", "Bi-Weekly Loan Saturday");
        messages.put("Bi-Weekly Loan 5UN", "Bi-Weekly Loan Sunday");
        messages.put("Bi-Weekly Loan C-#", "Bi-Weekly Loan Cash Flow #");
        messages.put("Bi-Weekly Loan C-0", "Bi-Weekly Loan Initial Investment");
        messages.put("Bi-Weekly Loan F-#", "Bi-Weekly Loan Frequency #");
        messages.put("Bi-Weekly Loan CF ", "Bi-Weekly Loan Cash Flow");
        messages.put("Bi-Weekly Loan IRR ", "Bi-Weekly Loan IRR %");
        messages.put("Bi-Weekly Loan NPV ", "Bi-Weekly Loan Net Present Value");
        messages.put("Bi-Weekly Loan NFV ", "Bi-Weekly Loan Net Future Value");
        messages.put("Bi-Weekly Loan EROR", "Bi-Weekly Loan Ent. Rate of Return %");
        messages.put("Bi-Weekly Loan EFF ", "Bi-Weekly Loan Effective Int. Rate");
        messages.put("Bi-Weekly Loan P+I ", "Bi-Weekly Loan P&I");
        messages.put("Bi-Weekly Loan TTL ", "Bi-Weekly Loan Total");
        messages.put("Bi-Weekly Loan FEET", "Bi-Weekly Loan Feet");
        messages.put("Bi-Weekly Loan MET ", "Bi-Weekly Loan Meter");
        messages.put("Bi-Weekly Loan SQFT", "Bi-Weekly Loan Square Feet");
        messages.put("Bi-Weekly Loan SQM ", "Bi-Weekly Loan Square Meter");
        messages.put("Bi-Weekly Loan ENT", "Bi-Weekly Loan Entered Ratios");
        messages.put("Bi-Weekly Loan BQUAL", "Bi-Weekly Loan Buyer Qualifying");
        messages.put("Bi-Weekly Loan ACT", "Bi-Weekly Loan Actual Ratios");
        messages.put("Bi-Weekly Loan UNR", "Bi-Weekly Loan Unrestricted");
        messages.put("Bi-Weekly Loan ALW", "Bi-Weekly Loan Buyer Qualifying");
        messages.put("Bi-Weekly Loan REQ", "Bi-Weekly Loan Buyer Qualifying");
        messages.put("Bi-Weekly Loan EXC", "Bi-Weekly Loan Buyer Exceed");
        messages.put("Bi-Weekly Loan QL  ", "Bi-Weekly Loan Qualifying");
        messages.put("Bi-Weekly Loan CDN ", "Bi-Weekly Loan Canadian");
        messages.put("Bi-Weekly Loan U5A ", "Bi-Weekly Loan USA");
   
    }

    // Returns the description for a display label, or the label itself when none is registered
    public String getMessage(String key)
    {
        // This is one exact-match lookup with no trimming or chaining. A null key finds no entry,
        // since nothing is stored under null, so it returns null.
        String message = messages.get(key);
        if (message == null)
        {
            // An unknown label comes back as the same String, so the text still shows when the
            // table has no entry for it.
            return key;
        }
        return message;
    }
    

    
    /**
     * Same value as numAnnunc; the two have to be kept equal by hand if the count changes.
     */
    public static final int ciNumOfAnnunciators = 61;
    
    /**
     * Annunciator slot numbers from 0 to 54, with none repeated. AN_PR is 20 and AN_HP is 21 even
     * though HP is written first, so the order of the list is not the numeric order.
     */
    public static final int AN_BALANCED = 0, AN_MEMORY=1, AN_ENTERED=2, AN_INTONLY=3, AN_QL=4, AN_1=5, AN_2=6, AN_BI=7, AN_M1=8, AN_ARM=9,
            AN_1ST=10, AN_2ND=11, AN_TD=12, AN_PER=13, AN_ANN=14, AN_BEG=15, AN_TT=16, AN_COMPARABLE=17, AN_L=18, AN_A=19, AN_HP=21, AN_PR=20, AN_IN1=22,
            AN_C1=23,AN_IN2=24, AN_T3=25, AN_TAX=26, AN_DN=27, AN_MO=28,AN_RENT=29, AN_PMT=30, AN_T4=31
            , AN_TERM=32, AN_M2=33, AN_O=34, AN_FV=35, AN_INS=36, AN_INS2=37, AN_DEBT=38, AN_EXP=39
            ,AN_TOTAL=40, AN_PRIN=41,AN_AND=42, AN_INT=43, AN_INT2=44, AN_TERM2=45, AN_LCDTEST=46, AN_SIG=47,
            AN_PERCENT=48, AN_PRIN2=49, AN_SAVED=50, AN_AFTERTAX=51,AN_SAVINGS=52, AN_ADJUSTED=53, AN_CAPREACHED=54;
    
        
    /**
     * None of these natives take a context handle, so they work on whatever state the native side
     * currently holds. The Context methods below pass handles to separate natives.
     */
    public native static boolean Init(int eModel);
    public native static String GetMainDisplay();
    public native static String GetInchDisplay();
    public native static String GetNumerator();
    public native static String GetDenominator();
    public native static boolean KeyPress(int e);
    public native static String GetAnnunciator(int i);
    public native static boolean SetFlags(int flags);
    public native static boolean TotalReset();
    public native static void clearConvert();
    public native static void clearRecall();
    public native static void clearStore();
    public native static boolean isConvert();
    public native static boolean UAnnuncHasNum();
    public native static boolean isCanadianMode();
    public native static void resetRepeat();
    public native static void updateStackDisplay();
    public native static void updateDisplay();
    public native static void vfnError( int iErrorType );
    public native static boolean isFromBeginning();
    /**
     * These getters return nothing, so any value they yield can only come back through the passed
     * buffer, which the caller allocates and reads afterwards.
     */
    public native static void getPurchasePrice(ByteBuffer dBytes);
    public native static void getLoanAmount(ByteBuffer dBytes);
    public native static void getLoanPIPayment(ByteBuffer dBytes);
    public native static void getNewLoanPIPayment(ByteBuffer dBytes);
    public native static void getIncome(ByteBuffer dBytes);
 	public native static void getExpenses(ByteBuffer dBytes);
 	public native static void getDebts(ByteBuffer dBytes);
 	public native static double getLoanAPR();
 	public native static void setPeriodic(boolean bPeriodic);
    public native static void runRealAmort();
    public native static boolean isError();
    public native static boolean isBeginning();
    public native static boolean isActiveCA();
    public native static double getOpValue();
    public native static void getAmortRangeBegin(ByteBuffer dBytes);
    public native static void getAmortRangeEnd(ByteBuffer dBytes);
    /**
     * readPreferences returns an int and writePreferences returns a boolean. Both take a
     * ByteBuffer, such as one from allocatePreference.
     */
    public native static int readPreferences(String url, ByteBuffer dBytes, boolean bSend);
    public native static boolean writePreferences(String url, ByteBuffer dbytes);
    public native static void setPreference(ByteBuffer dBytes, int iPref);
    public native static int sizePrefData();
    public native static double readPreferenceDouble(ByteBuffer dBytes);
    public native static int readPreferenceInt(ByteBuffer dBytes);
    public native static void setPreferenceDouble(ByteBuffer dBytes, double dValue);
    public native static void setPreferenceValue(ByteBuffer dBytes, int iPref, int iChoice, double dValue);
    public native static void setStackUnit(int iType);
    public native static String getRangeString(int iRangeEnd);
    public native static boolean isRegARange(int iRange);
    public native static void getLoanCostInsurance(ByteBuffer dBytes);
    public native static void getLoanCostTax(ByteBuffer dBytes);
    public native static void setOpValue(double dValue);
    public native static int balance();
    public native static boolean isPercent();
    public native static void getLoanCostMtgInsurance(ByteBuffer dBytes);
    public native static void getLoanInterest(ByteBuffer dBytes);
    public native static void getLoanTotalPayment(ByteBuffer dBytes);
    public native static void getLoanIOPayment(ByteBuffer dBytes);
    public native static void getLoanPITIPayment(ByteBuffer dBytes);
    public native static void getDownPayment(ByteBuffer dBytes);
    
    public native static void getLoanTerm(ByteBuffer dBytes);
    public native static int payPerYear();
    public native static double getTtlIntValue();
    public native static int getMonthOffset();
    public native static boolean isAmort();
    public native static boolean isPeriodic();
    public native static boolean isPeriodicAmort();
    public native static void runAmort(boolean bReg);
    public native static int getErrorCode();
    public native static boolean canBalance();
    public native static boolean is1sMessage();
    public native static void resetTapeorPref();
    public native static boolean isTape();
    public native static void setTapeStatus(boolean bTapeOn);
    public native static int tapeAction(int iEntryType);
    public native static boolean tapeSymbol(int iCharCode, int iCharSymbol);
    public native static double getTaxDedValue();

    public native static boolean readTape(int iTapeInput);
    public native static int numEntriesTape();
    
    public native static boolean readAdvancedTape(int iTapeInput);
    public native static int numEntriesAdvancedTape();
    public native static boolean isPreferences();

    public native static void pushStack(ByteBuffer dBytes);
    public native static void readStack(ByteBuffer dBytes);
    public native static double getTtlPIValue();
    
    public static ByteBuffer allocatePreference()
    {
        // The native side is asked for the size on every call. allocateDirect zero-fills the
        // buffer and places it outside the Java heap. A size of zero gives an empty buffer, and a
        // negative size makes allocateDirect throw IllegalArgumentException.
        int iSize = sizePrefData();
        return ByteBuffer.allocateDirect(iSize);
    }

    /**
     * These package-private natives take or return an int handle; Context wraps them with its
     * stored handle.
     */
    static native int createContext();
    static native int createContextWithData(byte[][] data);
    static native void destroyContext(int contextHandle);
    static native byte[][] exportContext(int contextHandle);
    static native void restoreContext(int contextHandle);
    static native void saveContext(int contextHandle);
    static native int updateContextWithData(int contextHandle, byte[][] data);
    static native void writePreferencesContext(int contextHandle, String url, ByteBuffer dBytes);

    /**
     * Static nested, so it can be created without a CalcCore instance. Each object gets its handle
     * at construction and also keeps the int it was built with, which resetthenrestore passes to
     * Init.
     */
    public static class Context{
        private int contextHandle;
        private int initValue;

        /**
         * A native handle is created as soon as the object is built. Nothing here calls
         * destroyContext except destroy.
         */
        public Context(int iValue)
        {
            contextHandle = createContext();
            initValue = iValue;
        }

        /**
         * Builds the handle from the caller's data instead of calling createContext. iValue is
         * stored the same way as in the other constructor.
         */
        public Context(int iValue, byte[][] data)
        {
            contextHandle = createContextWithData(data);
            initValue = iValue;
        }


        /**
         * Instance counterpart of the static writePreferences. It routes through
         * writePreferencesContext with this object's handle and returns nothing, unlike the
         * boolean static version.
         */
        public void writePreferences(String url, ByteBuffer dBytes)
        {
            writePreferencesContext(contextHandle, url, dBytes);
        }

        /**
         * Sends a fixed four-key sequence straight to the engine through the static KeyPress and
         * ignores each boolean result. No handle is used, so it acts on the current engine state
         * whichever Context it is called on.
         */
        public void clear()
        {
            KeyPress(1);
            KeyPress(46);
            KeyPress(1);
            KeyPress(39);
        }

        /**
         * The save has to come before the key presses so that the stored snapshot holds the state
         * from before the clear; in the opposite order the cleared state would be saved.
         */
        public void savethenclear()
        {
            saveContext(contextHandle);
            clear();
        }

        /**
         * The handle field keeps its value afterwards, so later calls on this object pass that
         * same number to native code again.
         */
        public void destroy()
        {
            destroyContext(contextHandle);
        }

        /**
         * The CalcCore. qualifier is required: inside Context the name exportContext finds this
         * instance method first, and Java doesn't look outward to the static version that takes an
         * int.
         */
        public byte[][] exportContext()
        {
            return CalcCore.exportContext(contextHandle);
        }

        /**
         * Two presses of the same key code, again with the results ignored and no handle involved.
         */
        public void fullclear()
        {
            KeyPress(46);
            KeyPress(46);
        }

        /**
         * Init with the stored value and TotalReset run first, and restore runs last to load the
         * saved state and refresh the display. If restore ran first, TotalReset would then act on
         * the restored values.
         */
        public void resetthenrestore()
        {
            CalcCore.Init(initValue);
            TotalReset();
            restore();
        }

        /**
         * updateDisplay comes after restoreContext so the refresh runs against the state that was
         * just restored.
         */
        public void restore()
        {
            restoreContext(contextHandle);
            updateDisplay();
        }

        /**
         * Saves without clearing, unlike savethenclear; restore later returns the engine to this
         * snapshot.
         */
        public void save()
        {
            saveContext(contextHandle);
        }

        /**
         * The int returned by updateContextWithData is dropped, so callers get no signal of how
         * the update went.
         */
        public void updatewithdata(byte[][] data)
        {
            updateContextWithData(contextHandle, data);
        }
    }
    
    /**
     * Returns its text directly as a String, like the other Get display readers, rather than
     * through a buffer.
     */
    public native static String GetScreen(int iScreen);

    public native static double GetVersion();

}
