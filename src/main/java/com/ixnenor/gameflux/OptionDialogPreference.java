/*
 * A dialog preference that stores whether its dialog was closed with the positive button, saving
 * true or false under its key.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class OptionDialogPreference extends DialogPreference {

	public OptionDialogPreference(Context context, AttributeSet attrs) {
		super(context,attrs);		
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	    persistBoolean(positiveResult);
	}
}
