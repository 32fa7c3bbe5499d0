/*
 * Decides whether to show the change log by comparing the installed version code with the one
 * stored under SAVE_KEY in the GFPrefs preferences, and builds a dialog whose WebView loads the
 * bundled changelog.html asset. The expected order is shouldShow, then show the dialog from
 * buildDialog, then shownDialog to store the current version, which keeps the log hidden until the
 * version code changes.
 */
package com.ixnenor.gameflux.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.ixnenor.gameflux.R;

public class ChangelogDialog {
    public final static String SAVE_KEY= "CHANGELOG_DIALOG_VERSION";

    public static boolean shouldShow(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
            int versionOfApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The -1 default makes a fresh install with nothing stored count as unseen; a stored
            // 12 against an installed 13 also returns true.
            int shownVersion = prefs.getInt(SAVE_KEY, -1);
            if (shownVersion != versionOfApp) {
                return true;
            }
        } catch (Exception ex) {}
        // Any exception, such as a failed package lookup, ends up here and hides the dialog.
        return false;
    }

    //update the version saved in the shared preferences
    public static void shownDialog(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
            int versionOfApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // commit writes synchronously, so a following shouldShow already sees the new value.
            prefs.edit().putInt(SAVE_KEY, versionOfApp).commit();
        } catch (Exception ex) {}
    }


    public static Dialog buildDialog(final Context context) {

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        WebView wv = new WebView(context);
        wv.loadUrl("file:///android_asset/html/changelog.html");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.app_name) + " Change Log")
                .setView(wv)
                .setCancelable(true)
                .setPositiveButton("Close", onClick);

        return alert.create();
    }
}
