/*
 * Shows the app's settings screen from R.xml.settings under the current app theme, and keeps the
 * summaries of the theme list and the two color pickers in step with their stored values. Change
 * listeners add side effects: a new logger level replants the file logger, and a new theme stores
 * its position along with that theme's default item title color. Color edits set
 * MyApplication.reloadTheme. The lifecycle methods report start and stop to analytics while
 * reporting is on, reread that flag on stop, and on pause clear the database when dbResetCache is
 * set, then reload the theme.
 */
package com.ixnenor.gameflux;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnenor.gameflux.utils.Logger;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import timber.log.Timber;

public class SettingsActivity extends PreferenceActivity {
	
	private SharedPreferences mPref;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the window and any inflated views use
		// it.
		setTheme(MyApplication.getThemeId());
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.settings);
		
		// The default shared preferences, which is the store the preference screen itself reads
		// and writes.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		// Set the logger level and custom color picker dialog preferences
		final ListPreference loggerPref = (ListPreference) findPreference("LOGGER_FILE_LEVEL");
		final ColorPickerPreference itemTitlePicker = (ColorPickerPreference) findPreference("itemTitleColor");
		final ColorPickerPreference listDividerPicker = (ColorPickerPreference) findPreference("listDividerColor");
		
		// If LOGGER_FILE_LEVEL is missing, loggerPref is null; the exception is logged here
		// instead of ending onCreate.
		try {
			
			loggerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newVal) {
					try {
						Timber.d("Changing debug level to: %s", newVal);
						
						// ListPreference values arrive as strings, so "3" becomes level 3; a
						// non-numeric value throws and is caught below.
						Logger.plantFileLogger(Logger.getLogDir(SettingsActivity.this), Integer.valueOf((String) newVal));
						
					} catch (Exception e) {
						Timber.wtf(e, "Failed to change logger value");
					}
					// Returning true lets the new level be saved even when replanting the logger
					// failed.
					return true;
				}
			});
		} catch (Exception e) {
			Timber.e(e, "Failed to create debug preference");
		}
		
	    // For the Theme Preference Summary update
		String themeIdPreference = mPref.getString("themeId", "0");
	    final String[] themeNames = getResources().getStringArray(R.array.themeIdEntry);
	    Preference themeList = (Preference) findPreference("themeId");
	    // The stored themeId string is an index into themeIdEntry, so "0" selects the first name;
	    // a stored value outside the array's range would throw here.
	    themeList.setSummary(themeNames[Integer.parseInt(themeIdPreference)]);
	   
		  
	    // For the Theme Preference Summary update 
	    themeList.setOnPreferenceChangeListener(
	        new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                // newValue is the chosen entry value as a string, parsed into the same index.
	                preference.setSummary(themeNames[Integer.parseInt((String) newValue)]);
	                
	                // Reset the item title color to the theme's default when the theme list changes.
	                SharedPreferences.Editor editor = mPref.edit();
	                editor.putInt("themeIdPos", Integer.parseInt((String) newValue));
	                // themeItemTitleColor is read at the same position as the theme name; choosing
	                // "2" stores its third color. Both arrays therefore need matching lengths.
	                editor.putInt("itemTitleColor", getResources().getIntArray(R.array.themeItemTitleColor)[Integer.parseInt((String) newValue)]);
	                
	                // commit writes synchronously, so the new color is stored before this listener
	                // returns.
	                editor.commit();
	      			
	                Toast.makeText(getApplicationContext(), "Default Colors have been reset", Toast.LENGTH_LONG).show();
	                itemTitlePicker.setEnabled(false); // So the color change prompt doesn't pop up after theme is changed.
	                
	                // Returning true lets the list save themeId itself after these extra writes.
	                return true;
	            }
	        }
	    );   
	    
				// Update the itemTitle value summary.
		        itemTitlePicker.setAlphaSliderEnabled(true);
		        // The summary shows the stored color as ARGB text, using default_itemTitle when
		        // the key is absent.
		        itemTitlePicker.setSummary(ColorPickerPreference.convertToARGB(
		        mPref.getInt("itemTitleColor", getResources().getColor(R.color.default_itemTitle))));    
		        itemTitlePicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        	public boolean onPreferenceChange(Preference preference, Object newValue) {
		        		// newValue is turned into an Integer through its string form before it is
		        		// formatted.
		        		preference.setSummary(ColorPickerPreference.convertToARGB(
		        				Integer.valueOf(String.valueOf(newValue))));
		        		
		        		// Marks that the theme must be reloaded to show the new color.
		        		MyApplication.reloadTheme = true;
		        		
		        		return true;
		        	}
		        });
		        
		        // Update the listDivider value summary.
		        listDividerPicker.setAlphaSliderEnabled(true);
		        // Same summary setup as the title color, with default_listDivider as the fallback.
		        listDividerPicker.setSummary(ColorPickerPreference.convertToARGB(
		        mPref.getInt("listDividerColor", getResources().getColor(R.color.default_listDivider))));    
		        listDividerPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		        	public boolean onPreferenceChange(Preference preference, Object newValue) {
		        		preference.setSummary(ColorPickerPreference.convertToARGB(
		        				Integer.valueOf(String.valueOf(newValue))));
		        		
		        		MyApplication.reloadTheme = true;
		        		
		        		return true;
		        	}
		        });
		             

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Start and stop both test the flag as it stood before onStop rereads it, so they stay
		// paired for this visit.
		if(MyApplication.googleAnalyticsReporting) 
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(MyApplication.googleAnalyticsReporting) 
			EasyTracker.getInstance(this).activityStop(this);
		
		// Refreshes the global flag from the saved preference, with true when it is unset.
		MyApplication.googleAnalyticsReporting = mPref.getBoolean("googleAnalyticsReporting", true);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Gives the base class the first chance; the home item is only shown because onCreate
		// enabled home-as-up.
		if (super.onOptionsItemSelected(item))
			return true;
		
		if (item.getItemId() == android.R.id.home){
			finish();
			
			return true;
		}
		
		// Returning false leaves any other item unhandled.
		return false;
	}
	
	/**
	 * On pause, a set dbResetCache flag clears the database through the application's adapter, and
	 * then the theme is reloaded.
	 */
	@Override
	protected void onPause() {
		// Cleanup Db Cache
		if(mPref.getBoolean("dbResetCache", false)){
			((MyApplication)getApplication()).getDbAdapter().resetDb();
			
			// Clears the flag so that each request empties the database only once.
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean("dbResetCache", false);
			edit.commit();
		}
		
		// This runs on every pause, whether or not a setting changed.
		MyApplication.reloadTheme();
		
		super.onPause();
	}
	
}
