package com.ixnenor.gameflux;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric uses this in place of MyApplication (its "Test" + application class rule). Robolectric
 * installs the package without the signing certificate that a device gives every installed app, and
 * MyApplication reads it at start; this gives the package a release (non-debug) signature first.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x00})};
        super.onCreate();
    }
}
