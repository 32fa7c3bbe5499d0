/*
 * Shows and edits the settings of one account, named by the "VAR_GFUSER" intent extra and loaded
 * through the application's DbAdapter. If that extra is missing or empty, or no user is found, the
 * radio button is left unchecked and enabled and no listeners are attached. Otherwise a spinner
 * stores the signature mode, a radio button makes the user the default after a Yes/No dialog, and
 * buttons open SignatureActivity or run a GfSettings task. setDefaultStatus keeps the
 * radioActivated flag and the radio button's checked and enabled state in step.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AcctSettingsActivity extends GfFragmentActivity {
	private UserObj userObj;
	private RadioButton radioDefaultUser;
	private boolean radioActivated;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// The theme is set before super.onCreate and setContentView, so the views inflated below
		// are built with the chosen theme.
		setTheme(MyApplication.getThemeId());
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_acct_settings);
		radioDefaultUser = (RadioButton) findViewById(R.id.radioButton1);
		Button button_sig = (Button) findViewById(R.id.signatures);
		final Spinner sigModeSpinner = (Spinner) findViewById(R.id.sigModeSpinner);
		Button button_gfsettings = (Button) findViewById(R.id.gamefaqSettings);
		Button button_gftimezone = (Button) findViewById(R.id.gamefaqTimezone);
		final DbAdapter dbAdapter = ((MyApplication)getApplication()).getDbAdapter();
		
        Bundle extras = getIntent().getExtras(); 
		if(extras != null){
			String extrasVar = extras.getString("VAR_GFUSER");
			// A missing or empty name leaves userObj null, which skips everything inside the
			// "userObj != null" block below.
			if(extrasVar != null && !extrasVar.contentEquals(""))
			{
				userObj = dbAdapter.getUser(extrasVar,false);
			}
		}
		
		// This runs before the null check, so the radio button starts unchecked and enabled even
		// when no user is loaded.
		setDefaultStatus(false);
		if( userObj != null ) 
        { 
			if(new User(this).getDefaultUser().contentEquals(userObj.gfUser))
			{
				setDefaultStatus(true);
			}
			this.setTitle((userObj.gfUser+" Settings"));
			
			// Item order matters: the selected position is stored directly as sigMode, so index 0
			// must stay random and index 1 must stay sequential.
			List gfSigModes = new ArrayList();
			gfSigModes.add("Random Signature Mode");
			gfSigModes.add("Sequential Signature Mode");
			
			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, gfSigModes);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sigModeSpinner.setAdapter(spinnerArrayAdapter);
			// 0 = random, 1 = sequential
			if(userObj.sigMode == User.SIG_MODE_RANDOM || userObj.sigMode == User.SIG_MODE_SEQUENTIAL)
			{
				// A stored mode outside the two known values falls back to position 0 (random) on
				// screen; the database is not changed until the user picks an item.
				sigModeSpinner.setSelection(userObj.sigMode, false);
			}
			else
			{
				sigModeSpinner.setSelection(0,false);
			}
			
			// The listener is attached only after the initial selection above has been set.
			sigModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The row passed to addUser carries only the user name and the chosen position
					// as sigMode.
					UserObj userObjTemp = new UserObj();
					userObjTemp.gfUser = userObj.gfUser;
					userObjTemp.sigMode = position;
					
					//Modify DB
					if(dbAdapter.addUser(userObjTemp) != -1)
					{
						// A result other than -1 counts as success, and only then does the
						// in-memory userObj take the new mode; after a failure it keeps the old
						// value.
						userObj.sigMode = position;
						if(userObj.sigMode == User.SIG_MODE_RANDOM)
							Toast.makeText(AcctSettingsActivity.this, "Signatures will be Random when posting", Toast.LENGTH_LONG).show();
						else if(userObj.sigMode == User.SIG_MODE_SEQUENTIAL)
							Toast.makeText(AcctSettingsActivity.this, "Signatures will Rotate in sequence when posting", Toast.LENGTH_LONG).show();
					}
					else
					{
						//error
						Toast.makeText(AcctSettingsActivity.this, "Update Failure", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					;//DO NOTHING
				}
			});
			
			// One listener serves the radio button and all three buttons, choosing its action from
			// the clicked view's id.
			View.OnClickListener btnListener = new View.OnClickListener() {
				public void onClick(View v) {
					if( userObj != null ) 
			        { 
						switch(v.getId())
						{
							case R.id.radioButton1:
							{
								if(radioActivated)
								{
									Toast.makeText(getApplicationContext(), "User is already Default", Toast.LENGTH_SHORT).show();
									return;
								}
								
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AcctSettingsActivity.this);
								dialogBuilder.setTitle("Confirm Default");
								dialogBuilder.setMessage("Are you sure you want to set the new default user?");
								// The dialog cannot be dismissed with Back or an outside tap, so
								// either Yes or No always runs and the radio state is set to
								// match.
								dialogBuilder.setCancelable(false);
								
								MyApplication.getThemePos().contentEquals("1");
								dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										User usr = new User( AcctSettingsActivity.this );
										// The default user is stored through User, and only then
										// is the radio button marked checked and disabled.
										usr.setDefaultUser(userObj.gfUser);
										setDefaultStatus(true);
										Toast.makeText(AcctSettingsActivity.this, "User set as Default", Toast.LENGTH_LONG).show();
									}
								});
								
								dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										// Tapping the radio button has already checked it, so No
										// unchecks it and keeps it enabled.
										setDefaultStatus(false);
									}
								});
								dialogBuilder.show();
								
								break;
							}
							case R.id.signatures:
							{
								//Start Signature activity
								Intent signatureListIntent = new Intent(AcctSettingsActivity.this, SignatureActivity.class);
								// SignatureActivity receives the user under the same "VAR_GFUSER"
								// key this activity reads.
								signatureListIntent.putExtra("VAR_GFUSER", userObj.gfUser);
								startActivity(signatureListIntent);
								break;
							}
							case R.id.gamefaqSettings:
							{
								//Fetch GameFAQs settings
								GfSettings mGfSettings = new GfSettings( AcctSettingsActivity.this );
								// showToast is set before execute() starts the task.
								mGfSettings.showToast = true;
								mGfSettings.execute();
								break;
							}
							case R.id.gamefaqTimezone:
							{
								break;
							}
						}
			        }
				}
			};

			// Register the click listener on the radio button and the buttons
			radioDefaultUser.setOnClickListener(btnListener);
			button_sig.setOnClickListener(btnListener);
			button_gfsettings.setOnClickListener(btnListener);
			button_gftimezone.setOnClickListener(btnListener);
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the feedback mail menu item
		menu.add(Menu.NONE, R.string.MENU_ITEM_FEEDBACK, Menu.NONE, 
				getString(R.string.MENU_ITEM_FEEDBACK));
		// Add the send debug menu item
		menu.add(Menu.NONE, R.string.MENU_ITEM_SEND_DEBUG, Menu.NONE, 
				getString(R.string.MENU_ITEM_SEND_DEBUG));
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The base activity handles the item first; only items it leaves unhandled reach the
    	// switch, where Up finishes this activity and anything else returns false.
    	if(super.onOptionsItemSelected(item))
    		return true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true; 
        default:
        	return false;
        }
    }
	
	/**
	 * Default means checked and disabled, which blocks another confirmation; non-default means
	 * unchecked and enabled. radioActivated mirrors the checked state for the click handler.
	 */
	private void setDefaultStatus(boolean isDefault)
	{
		if(isDefault)
		{
			radioActivated = true;
			radioDefaultUser.setChecked(true);
			radioDefaultUser.setEnabled(false);
		}
		else
		{
			radioActivated = false;
			radioDefaultUser.setChecked(false);
			radioDefaultUser.setEnabled(true);
		}
	}

}
