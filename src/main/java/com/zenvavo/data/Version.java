/*
 * Parses version strings into integer parts and orders them numerically rather than as text, so
 * "10.10" sorts after "10.9".
 */
package com.zenvavo.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A dotted numeric version such as "10.4.6". Versions compare part by part, a missing part
 * counting as 0, so "10.4" equals "10.4.0" in order.
 */
public final class Version implements Comparable<Version> {
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * @return The parsed version, or null when the text is not dotted decimal numbers.
     */
    @Nullable
    public static Version newVersion(@Nullable String text) {
        // Each part has 1 to 9 digits, so Integer.parseInt below never overflows; empty parts,
        // signs and trailing dots are rejected, as in "1..2" or "1.".
        if (text == null || !text.matches("\\d{1,9}(\\.\\d{1,9})*")) {
            return null;
        }

        String[] strings = text.split("\\.");
        int[] parts = new int[strings.length];

        for (int i = 0; i < strings.length; i++) {
            parts[i] = Integer.parseInt(strings[i]);
        }

        return new Version(parts);
    }

    @Override
    public int compareTo(@NonNull Version other) {
        // Runs to the longer length while part pads the shorter version with zeros: 1.2 against
        // 1.2.1 compares 0 with 1 at index 2 and returns a negative number.
        int length = Math.max(parts.length, other.parts.length);

        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    private int part(int index) {
        return (index < parts.length ? parts[index] : 0);
    }
}
