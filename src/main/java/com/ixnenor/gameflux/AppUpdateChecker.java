/*
 * Checks in the background whether a newer app build is published and, if so, offers a Yes/No
 * dialog that opens the app's download page. doInBackground reads the installed versionCode and an
 * integer from the first line of the resource URL. It records the check time in the "GFPrefs"
 * preferences only after both values were read. lastCheckExpired compares that stored time with
 * updateFreq. doInBackground does not call lastCheckExpired itself.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import timber.log.Timber;

public class AppUpdateChecker extends AsyncTask<String, Integer, String> {
	// ------------------------------------------------------------------------
	// Globals
	final Context ctx;
	final SharedPreferences kvStorage;
	/**
	 * 43200 seconds is 12 hours between checks.
	 */
	int updateFreq; // In seconds
	/**
	 * -1 means not resolved; both codes must move off -1 for a result other than "error".
	 */
	int currVersionCode;
	int newVersionCode;
	// ------------------------------------------------------------------------
	public AppUpdateChecker(Context ctx) {
		this.ctx = ctx;
		this.kvStorage = ctx.getSharedPreferences("GFPrefs",Context.MODE_PRIVATE);
		this.updateFreq = 43200; 
		this.currVersionCode = -1;
		this.newVersionCode = -1;
	}// end constructor
	// ------------------------------------------------------------------------
	public boolean lastCheckExpired()
	{
    	// Seconds since the epoch; 0 when no check was ever stored, so the first call returns
    	// true.
    	long lastCheck = this.kvStorage.getInt("AppUpdateChecker_LastCheck",0);
    	long currCheck = System.currentTimeMillis() / 1000;
    	// For example, lastCheck 1000 and now 44201 gives 44201 > 44200, so the check has expired;
    	// at 44200 it has not.
    	return (currCheck > (lastCheck + this.updateFreq) );
	}// end lastCheckExpired()
	// ------------------------------------------------------------------------
	protected String doInBackground(String... url) 
	{
		
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			this.currVersionCode = packageInfo.versionCode;

			// The file at this URL must begin with a line holding only an integer; anything else
			// throws NumberFormatException and is caught below.
			URL versionFileUrl = new URL( ctx.getString(R.string.AppUpdateChecker_Link) );
		    try (BufferedReader br = new BufferedReader(
		    		new InputStreamReader( 
		    				versionFileUrl.openStream()
		    				) 
		    		)) {
		    	this.newVersionCode = Integer.parseInt(br.readLine());
		    }
			// The timestamp is written only when the remote version was read and parsed, so a
			// failed fetch does not postpone the next check.
			SharedPreferences.Editor kvStorageEditor = this.kvStorage.edit();
			kvStorageEditor.putInt( "AppUpdateChecker_LastCheck", (int) (System.currentTimeMillis() / 1000) );
			kvStorageEditor.commit();
		} catch (Exception e) {
			Timber.e(e, "Failed trying to get app version code");
		} 
		
		// For example, installed 85 and remote 86 gives "ShowDialog"; remote 85 or lower gives an
		// empty string.
		if ( this.currVersionCode == -1 || this.newVersionCode == -1 )
		{
			Timber.e("Versions could not be resolved; currVer:"+this.currVersionCode+" newVer:"+this.newVersionCode);
			return "error";
		}
		
		if ( this.newVersionCode > this.currVersionCode )
		{
			Timber.d("New app update; Displaying Dialog");
			return "ShowDialog";
		}
		else
		{
			Timber.d("No new update");
			return "";
		}
		
	}// end doInBackground()

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}// end onPreExecute()
	
	protected void onPostExecute(String results) 
	{
		if ( this.ctx != null )
		{
			// Only the "ShowDialog" result shows a dialog; "error" and the empty string do nothing
			// here.
			if ( results == "ShowDialog" )
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.ctx);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which) 
				    {
				        switch ( which ) 
				        {
					        case DialogInterface.BUTTON_POSITIVE:
					        {
								Intent webIntent = new Intent(Intent.ACTION_VIEW);
								// The page address comes from a different string resource than the
								// version file's URL.
								webIntent.setData( Uri.parse( ctx.getString(R.string.AppUpdateChecker_LinkToApp) ) );
								// Keep the opened page out of the history and clear it when the task is reset
								webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
											| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								// Open the app's download page
								ctx.startActivity(webIntent);
								break;
					        }
				            
					        case DialogInterface.BUTTON_NEGATIVE:
					        {
					            //No button clicked
					            break;
					        }
					            
				            
					    }
					}
				};

				String alertMessageBody = 	"There is a new version of "+this.ctx.getString(R.string.app_name)+". "+
											"Would you like to download it now?\n\n";

				dialogBuilder.setPositiveButton("Yes", dialogClickListener);
				dialogBuilder.setNegativeButton("No", dialogClickListener);
				// Not cancelable, so the dialog closes only through Yes or No.
				dialogBuilder.setCancelable(false);
				
				dialogBuilder.setTitle( "New Update Available" );
				dialogBuilder.setMessage( alertMessageBody );
	
				dialogBuilder.show();
				
			}
		}
	}// end onPostExecute()

}
