/*
 * A list activity that keeps track of which board user it is showing and handles a shared set of
 * options-menu items. sameUserCheck records the first username it is given. When a later call
 * brings a different name, it stores that name and restarts the screen through refreshScreen.
 * onOptionsItemSelected opens one of these for each known item: a dialog, the settings screen, a
 * feedback mail chooser or the debug-log sender. It returns false for any item it does not handle.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MenuItem;

import com.ixnenor.gameflux.dialog.ChangelogDialog;
import com.ixnenor.gameflux.dialog.PrivacyPolicyDialog;
import com.ixnenor.gameflux.dialog.TermsOfUseDialog;
import com.ixnenor.gameflux.utils.Logger;

import timber.log.Timber;

public class GfListActivity extends ListActivity {
	
	public String currUser;
	
	/**
	 * Restarts the screen by finishing it and relaunching the same intent, so the new instance
	 * rebuilds itself with the same extras.
	 */
	public void refreshScreen() {
		Timber.d("refreshScreen() called");
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	/**
	 * Returns false only when the username changed, and by then the restart has already been
	 * requested, so the caller can stop loading data for the old user. When no name is stored yet,
	 * the first call just records it and returns true.
	 */
	public boolean sameUserCheck(final String curGfUser) {
		if (this.currUser == null) {
			this.currUser = curGfUser;
		} else {
			if (!this.currUser.contentEquals(curGfUser)) {
				this.currUser = curGfUser;
				refreshScreen();
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    int itemId = item.getItemId();
	    if (itemId == R.string.MENU_ITEM_ABOUT) {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setTitle("About");
	    	String about = "";
	    	try {
		    	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		    	String version = info.versionName;
		    	// The %VersionName placeholder is swapped for the installed version name; if the
		    	// package lookup throws, about stays empty and the dialog shows no message.
		    	about = getString(R.string.DIALOG_ABOUT).replace("%VersionName", version);
	    	} catch (Exception e) {}
	    	
	        
	    	alertDialog.setMessage(about);
	    	alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						} 
	        }); 
	    	alertDialog.show();
	        return true;
	    } else if (itemId == R.string.MENU_ITEM_CHANGELOG) {
	    	ChangelogDialog.buildDialog(this).show();
	    	ChangelogDialog.shownDialog(this);
	    	return true;
	    } else if (itemId == R.string.MENU_ITEM_PRIVACY_POLICY) {
	    	PrivacyPolicyDialog.buildDialog(this).show();
	    	return true;
	    } else if (itemId == R.string.MENU_ITEM_TERMS_POLICY) {
	    	TermsOfUseDialog.buildDialog(this).show();
	    	return true;
	    } else if (itemId == R.string.MENU_ITEM_SETTINGS) {
	    	Intent i = new Intent(this,SettingsActivity.class);
	    	startActivityForResult(i,1);
	    	return true;
	    } else if (itemId == R.string.MENU_ITEM_FEEDBACK) {
        	String appPackageName = GfListActivity.this.getClass().getSimpleName();
        	String metaData = MyApplication.generateFeedbackBody(GfListActivity.this.getString(R.string.FEEDBACK_BODY), appPackageName);
        	Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        	String uriText = 
        	    "mailto:" + GfListActivity.this.getString(R.string.FEEDBACK_EMAIL) + 
        	    "?subject=" + GfListActivity.this.getString(R.string.FEEDBACK_SUBJECT) +
        	    "&body=" + metaData; 
        	// Only spaces are percent-encoded; any other characters in the subject or body go into
        	// the mailto URI unchanged.
        	uriText = uriText.replace(" ", "%20");
        	Uri uri = Uri.parse(uriText);

        	sendIntent.setData(uri);
        	startActivity(Intent.createChooser(sendIntent, "Send Feedback..."));
        	return true;
	    } else if (itemId == R.string.MENU_ITEM_SEND_DEBUG) {
	    	Logger.showSendDialog(this);
	    	return true;
	    } else {
	        return false;
	    }
	}

}
