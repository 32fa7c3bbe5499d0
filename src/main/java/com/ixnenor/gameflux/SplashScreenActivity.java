/*
 * Shows a themed logo screen and, after 1.5 seconds, requires the terms of use and the privacy
 * policy to be accepted before it opens MainActivity. A static acceptedCount tallies the
 * agreements. It is reset and seeded from the stored acceptance when the delay ends, and each I
 * Agree click adds one. continueNextScreen runs once the count reaches two, either at once when
 * both were already stored or from whichever dialog is accepted last. MainActivity is started for
 * a result, and the splash finishes when it returns.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnenor.gameflux.dialog.PrivacyPolicyDialog;
import com.ixnenor.gameflux.dialog.TermsOfUseDialog;

public class SplashScreenActivity extends GfFragmentActivity {
	
	public static final String ACTIVITY_NAME = "SplashScreenActivity";

	// counts how many of the required agreements have been accepted
	private static int acceptedCount = 0;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.splash_screen); 
	    
	    LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
	    String themePos = MyApplication.getThemePos();
	    // A theme of "1" gives a white background; "0" and any other value give black.
	    if (themePos.contentEquals("0"))
	    {
	    	parent.setBackgroundColor(Color.BLACK);
	    }
	    else if (themePos.contentEquals("1"))
	    {
	    	parent.setBackgroundColor(Color.WHITE);
	    }
	    else
	    {
	    	parent.setBackgroundColor(Color.BLACK);
	    }
	    
	    
	    // create all the dialogs
	    final Dialog privacyPolicy = PrivacyPolicyDialog.buildDialog(this);
	    // Both dialogs are built up front, but each is shown only if its agreement has not been
	    // stored yet.
	    final Dialog termsOfUse = TermsOfUseDialog.buildDialog(this);

	    
	    // show the logo for 1.5 seconds
	    new Handler().postDelayed(new Runnable() {

	      @Override
	      public void run() 
	      {
	    	  // reset the accepted count
	    	  acceptedCount = 0;
	          
	          // Seeds the tally from the stored acceptances, so one stored agreement starts the
	          // count at 1.
	          if (TermsOfUseDialog.hasAccepted(getBaseContext()))  acceptedCount++;
	          if (PrivacyPolicyDialog.hasAccepted(getBaseContext()))  acceptedCount++;

	          // Both unaccepted dialogs are shown in the same pass, and each one counts on its
	          // own, so the order of acceptance does not matter.
	          if (!TermsOfUseDialog.hasAccepted(getBaseContext())) 
	          {
		    	    // listen to dialog button clicks
		    	    DialogInterface.OnClickListener rulesOnClickListener = new DialogInterface.OnClickListener() 
		    	    {
			  	      @Override
			  	      public void onClick(DialogInterface dialog, int which) 
			  	      {
			  	        if (which == Dialog.BUTTON_POSITIVE) 
			  	        {
			  	        	try 
			  	        	{
			  	        		// Any exception from storing is swallowed, so the count still
			  	        		// advances for this session.
			  	        		TermsOfUseDialog.accepted(getApplicationContext());
			  				} catch (Exception e) {}

			  	          
			  	          dialog.dismiss();
			  	          acceptedCount++;
			  	          // With the privacy policy already stored, the count is 1, and accepting
			  	          // the terms makes it 2 and moves on.
			  	          if (acceptedCount >= 2) {continueNextScreen();}
			  	          
			  	        }
			  	      }
		    	    };
	  	    
		    	    // attach the listeners, show the dialog
		    	    ((AlertDialog)termsOfUse).setButton(AlertDialog.BUTTON_POSITIVE, "I Agree", rulesOnClickListener);
		    	    termsOfUse.show();
	        	}
	          	if (!PrivacyPolicyDialog.hasAccepted(getBaseContext())) 
	         	{
		    	    // now pop up the Privacy policy
		    	    DialogInterface.OnClickListener privacyPolicyOnClickListener = new DialogInterface.OnClickListener() 
		    	    {
		  	      @Override
		  	      public void onClick(DialogInterface dialog, int which) 
		  	      {
		  	        if (which == Dialog.BUTTON_POSITIVE) 
		  	        {

		  	        	try 
		  	        	{
		  	        		PrivacyPolicyDialog.accepted(getApplicationContext());
		  				} catch (Exception e) {}

		  	          
		  	          dialog.dismiss();
		  	          acceptedCount++;
		  	          if (acceptedCount >= 2) {continueNextScreen();}
		  	        }
		  	      }
		    	    };
		    	    
		    	    // attach the listeners, show the dialog
		    	    ((AlertDialog)privacyPolicy).setButton(AlertDialog.BUTTON_POSITIVE, "I Agree", privacyPolicyOnClickListener);
		    	    privacyPolicy.show();

		    	    
	        	}
	          	
	          	// The count is already 2 here only when both agreements were stored, and in that
	          	// case no dialog was shown.
	          	if (acceptedCount >= 2)
	          	{
	          		continueNextScreen();
	          	}
	      }
	    }, 1500);
	    
	    
	    
	  }

		@Override
		public void onStart()
		{
			super.onStart();
			if (MyApplication.googleAnalyticsReporting)
			{
				EasyTracker.getInstance(this).activityStart(this);
			}
		}

		
		@Override
		public void onStop()
		{
			super.onStop();

			// log off google analytics
			if (MyApplication.googleAnalyticsReporting)
			{
				EasyTracker.getInstance(this).activityStop(this);
			}			
		}
		
		private void continueNextScreen()
		{
    		// Resets the stored main page position to 0 before MainActivity is launched.
    		SharedPreferences settings = getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("MainActivityPos", 0);
    		editor.commit(); 	
    		
    			Intent intent = new Intent(this, MainActivity.class);
    			intent.putExtra("SplashScreenActivity", true);
    			// Starting for a result makes onActivityResult fire when MainActivity returns,
    			// which closes the splash whatever the result.
    			startActivityForResult(intent, 9999);
 		    
		}
		
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	        // close the splash screen once MainActivity returns
	        finish();
	    }
	
}
