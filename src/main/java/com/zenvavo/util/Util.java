/*
 * Collects static helpers that each stand alone: null-tolerant emptiness and size checks, a string
 * join through TextUtils, a file writer, a main-thread test and a connectivity check. None of them
 * shares state, and the private constructor blocks instances.
 */
package com.zenvavo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Small null-safe helpers for strings, collections, files, threads and the network state.
 */
public final class Util {

    private Util() {
    }

    /**
     * True when the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and then the network is reported as unavailable.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);

        return (info != null && info.isConnected());
    }

    /**
     * Writes the bytes to the file, replacing it and creating missing parent folders.
     *
     * @return False when the file could not be written.
     */
    public static boolean writeFile(@NonNull File file, @NonNull byte[] content) {
        File parent = file.getParentFile();

        // A missing parent folder is created first, and a failed mkdirs aborts before any stream
        // is opened. A file with no parent path skips this check.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }

        // FileOutputStream truncates an existing file, and try-with-resources closes the stream
        // even when write throws.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean nullOrEmpty(@Nullable String string) {
        return (string == null || string.isEmpty());
    }

    public static boolean nullOrEmpty(@Nullable Collection<?> collection) {
        return (collection == null || collection.isEmpty());
    }

    public static String join(@NonNull List<String> strings, @NonNull String separator) {
        return TextUtils.join(separator, strings);
    }

    /**
     * The size of the list, or 0 for null.
     */
    public static int sizeOf(@Nullable List<?> list) {
        return (list != null ? list.size() : 0);
    }

    public static boolean isMainThread() {
        // Compares loopers by identity. A thread with no looper gets null, which never equals the
        // main looper.
        return (Looper.myLooper() == Looper.getMainLooper());
    }
}
