package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's parsed server response. Only the extras are kept.
 */
public class ResponseData {
    /** The query-string extras of the response, e.g. "VT=123&amp;GT=456&amp;GR=5". */
    public String extra;
}
