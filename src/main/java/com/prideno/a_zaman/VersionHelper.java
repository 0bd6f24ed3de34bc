/*
 * Asks the package manager for the package info of the context's own package name and returns its
 * versionName field.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version as the package manager reports it. */
public final class VersionHelper {
    private VersionHelper() {
    }

    /** The version name, or an empty string when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
