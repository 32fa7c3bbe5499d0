package com.ixnenor.gameflux;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per install and kept in its own preferences file. It is part of the
 * password key, so it must never change.
 */
public class UniqueID {
    private static final String PREFS_NAME = "UniqueID";
    private static final String KEY_ID = "id";

    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uniqueID = prefs.getString(KEY_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, uniqueID).commit();
        }
        return uniqueID;
    }
}
