/*
 * Base activity with two shared behaviours: restarting the screen when the user name it is given
 * changes, and handling the common overflow menu items. A subclass passes the current user name to
 * sameUserCheck, which calls refreshScreen when the name differs from the last one seen;
 * onOptionsItemSelected returns true for each item it handles and false otherwise.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.ixnenor.gameflux.dialog.ChangelogDialog;
import com.ixnenor.gameflux.dialog.PrivacyPolicyDialog;
import com.ixnenor.gameflux.dialog.TermsOfUseDialog;
import com.ixnenor.gameflux.utils.Logger;

import timber.log.Timber;

public class GfFragmentActivity extends FragmentActivity{

    /**
     * User name from the last sameUserCheck call; null until the first call.
     */
    public String currUser;

    /**
     * Restarts the activity by finishing it and starting a new copy from the same intent, so all
     * of its state is rebuilt.
     */
    public void refreshScreen()
    {
        Timber.d("refreshScreen() called");
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * The first call only records the name and returns true. Later calls return true when the name
     * is unchanged, or record the new name, restart the screen and return false. The comparison is
     * by content, so equal names held in different String objects count as the same.
     */
    public boolean sameUserCheck(String userUser)
    {
        if(currUser == null)
        {
            currUser = userUser;
            return true;
        }
        if(!currUser.contentEquals(userUser))
        {
            currUser = userUser;
            refreshScreen();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if( menuId == R.string.MENU_ITEM_ABOUT) {
            //TODO: Surly there is a better way to show these dialogs......
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("About");
            String aboutMessage = "";
            try
            {
                aboutMessage = getString(R.string.DIALOG_ABOUT).replace("%VersionName", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            }
            catch (Exception e) {	} // should be impossible
            alertbox.setMessage(aboutMessage);
            alertbox.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertbox.show();
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_CHANGELOG)
        {
            ChangelogDialog.buildDialog(GfFragmentActivity.this).show();
            // Tells ChangelogDialog that the dialog has now been shown.
            ChangelogDialog.shownDialog(GfFragmentActivity.this);
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_PRIVACY_POLICY)
        {
            PrivacyPolicyDialog.buildDialog(GfFragmentActivity.this).show();
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_TERMS_POLICY)
        {
            TermsOfUseDialog.buildDialog(GfFragmentActivity.this).show();
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_SETTINGS)
        {
            Intent settingsActivity = new Intent(this,SettingsActivity.class);
            startActivityForResult(settingsActivity, 1);
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_FEEDBACK)
        {
            Intent sendFeedback = new Intent("android.intent.action.SENDTO");
            String feedbackBody = MyApplication.generateFeedbackBody(getString(R.string.FEEDBACK_BODY),this.getClass().getSimpleName());

            Uri data = Uri.parse(("mailto:"+ getString(R.string.FEEDBACK_EMAIL) + "?subject=" + getString(R.string.FEEDBACK_SUBJECT) + "&body=" + feedbackBody).replace(" ", "%20"));
            sendFeedback.setData(data);
            startActivity(Intent.createChooser(sendFeedback, "Send Feedback..."));
            return true;
        }
        else if(menuId == R.string.MENU_ITEM_SEND_DEBUG)
        {
            Logger.showSendDialog(this);
            return true;
        }
        // Unknown ids return false, so a caller can try other handlers.
        return false;
    }
}
