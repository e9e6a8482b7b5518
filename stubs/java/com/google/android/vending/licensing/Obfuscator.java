package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the licence library's obfuscator: hides stored values, bound to their key.
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    /**
     * The library throws ValidationException instead.
     */
    String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
