package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's policy: decides access from the licence server's answers.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    boolean allowAccess();

    String getLicensingUrl();

    void processServerResponse(int response, ResponseData rawData);
}
