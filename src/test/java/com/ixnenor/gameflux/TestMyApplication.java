package com.ixnenor.gameflux;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of MyApplication (its "Test" + application class rule). Robolectric
 * installs the package without the signing certificate that a device gives every installed app, and
 * MyApplication reads it at start; this gives the package a release (non-debug) signature first.
 * Robolectric also keeps the app's statics from one test's application to the next, where a device
 * starts each process afresh: the database adapter and the HTTP client are dropped first.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        clearStatic(MyApplication.class, "dbAdapter");
        clearStatic(GfHttpClient.class, "httpClient");
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x00})};
        super.onCreate();
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
