/*
 * Shows the bundled privacy policy in a dialog that can only be closed with its I Agree button,
 * and keeps acceptance as an int in the GFPrefs preferences under KEY_SHOW_PRIVACY_DIALOG.
 * Pressing I Agree calls accepted, which writes 0, and after that hasAccepted returns true.
 */
package com.ixnenor.gameflux.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

public class PrivacyPolicyDialog {
    public static final String KEY_SHOW_PRIVACY_DIALOG = "SHOW_PRIVACY_DIALOG";
    public static final String TEXT_I_AGREE = "I Agree";


    public static Dialog buildDialog(final Context ctx) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override  public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A failed save is ignored: the dialog still closes, but hasAccepted keeps
                        // returning false.
                        try { PrivacyPolicyDialog.accepted(ctx); } catch (Exception ex) { }
                        dialog.dismiss();
                        break;
                }
            }
        };

        WebView wv = new WebView(ctx);
        wv.loadUrl("file:///android_asset/html/privacy_policy.html");

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle("Privacy Policy")
                .setView(wv)
                .setCancelable(false)
                .setPositiveButton(TEXT_I_AGREE, onClick);
        return alert.create();
    }

    public static boolean hasAccepted(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
        // A missing key defaults to 1, so a fresh install reads as not accepted; any other stored
        // value, like the 0 written by accepted, counts as accepted.
        int accepted = settings.getInt(KEY_SHOW_PRIVACY_DIALOG, 1);
        return(accepted != 1);
    }

    public static void accepted(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            edit.putInt(KEY_SHOW_PRIVACY_DIALOG, 0).commit();
        } catch (Exception ex) { }
    }
}
