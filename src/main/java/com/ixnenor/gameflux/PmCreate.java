/*
 * Shows a full-width dialog for composing a private message and sends it in the background. The
 * constructor builds the dialog, prefills recipient and subject, wires the Send and Cancel buttons
 * and shows the dialog itself. Send disables the inputs, checks minimum lengths locally, then
 * starts a PmAction that posts the form fields and reads the returned HTML. The result comes back
 * as "Good" or "Bad": success closes the dialog, and failure shows the error and re-enables the
 * inputs. progressBarStatus counts running tasks so the progress bar hides only when none remain.
 */
package com.ixnenor.gameflux;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

import timber.log.Timber;

public class PmCreate {
	
	private final Context ctx;
	final Dialog dialog;
	private ProgressBar progressBar;
	/**
	 * Count of running PmAction tasks: onPreExecute adds one and onPostExecute removes one.
	 */
	private int progressBarStatus;
	private final Button btnSend, btnCancel;
	private final EditText eTxtName, eTxtSubject, eTxtMessage;
	
	public PmCreate(Context ctx, String strName, String strSubject) {

    	this.ctx = ctx;
    	
		dialog = new Dialog(ctx);
		progressBarStatus = 0;
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_pm_create);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(params);
		// Touches outside the dialog do not close it; Cancel and a successful send close it
		// through cancel().
		dialog.setCanceledOnTouchOutside(false);
		
		progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar2);
		eTxtName = (EditText)dialog.findViewById(R.id.eTxtName);
		eTxtSubject = (EditText)dialog.findViewById(R.id.eTxtSubject);
		eTxtMessage = (EditText)dialog.findViewById(R.id.eTxtMessage);
		btnSend = (Button)dialog.findViewById(R.id.btnSend);
		btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inputs are locked first so repeated taps cannot start a second send, and each
				// failed check unlocks them before returning.
				enableViews(false);
				// Lengths are measured after trimming: name at least 1, subject at least 2,
				// message at least 3. For example, a subject of " a " trims to "a", length 1, and
				// is rejected.
				if (eTxtName.getText().toString().trim().length() < 1) { 
					Toast.makeText(PmCreate.this.ctx, "Recipient Name cannot be blank", Toast.LENGTH_SHORT).show();
					enableViews(true); return; 
				}
				
				if (eTxtSubject.getText().toString().trim().length() < 2) { 
					Toast.makeText(PmCreate.this.ctx, "Subject is too short", Toast.LENGTH_SHORT).show();
					enableViews(true); return; 
				}
					
				if (eTxtMessage.getText().toString().trim().length() < 3) { 
					Toast.makeText(PmCreate.this.ctx, "Message is too short", Toast.LENGTH_SHORT).show();
					enableViews(true); return; 
				}
				
				// The views stay disabled until onPostExecute decides whether to close the dialog
				// or unlock them.
				new PmAction().execute("sendMessage");
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
        });
		
		// Prefill recipient and subject
		if (strSubject == null) { strSubject = ""; }
		if (strName == null) { strName = ""; }
		
		eTxtName.setText(strName);
		eTxtSubject.setText(strSubject);
		
		// Because the constructor shows the dialog, callers only need to construct the object.
		dialog.show();
	}
	
	private void enableViews(boolean b) { // b == true, enable, b == false, disable
		eTxtName.setEnabled(b);
		eTxtSubject.setEnabled(b);
		eTxtMessage.setEnabled(b);
		btnSend.setEnabled(b);
		btnCancel.setEnabled(b);
	}

	/**
	 * Runs one action named by the first execute() argument. Only "sendMessage" is handled, and
	 * every path returns "Good" or "Bad", with errorMsg holding the text to show.
	 */
	public class PmAction extends AsyncTask<String, Integer, String> {
		String action = "";
		String errorMsg;
		@Override
		protected String doInBackground(String... params) {
			action = params[0];
			User user = new User(ctx);
			HttpGfRequest httpRequest = new HttpGfRequest(ctx);
			try {
				if (action.contentEquals("sendMessage")) {	
					String strSubject = eTxtSubject.getText().toString().trim();
						
					// Send message POST
					HashMap<String, String> Vars = new HashMap<String, String>();
					// Recipient and subject are trimmed, but the message body is sent as typed.
					Vars.put("key", user.getOnlineKey()); 
					Vars.put("to", eTxtName.getText().toString().trim());
					Vars.put("subject", strSubject);
					Vars.put("message", eTxtMessage.getText().toString());
					Vars.put("submit", "Send Message");
					Timber.d("sending message");
					String strResponse = httpRequest.sendPost("https://gamefaqs.gamespot.com/pm/new", Vars);
					// A null response means no reply was received, so the result is "Bad" with a
					// fixed error text.
					if (strResponse == null) { Timber.d("GameFAQs not responding"); errorMsg = "GameFAQs not Responding"; return "Bad"; }
					
					// Check to see if message was sent successfully
					Timber.d("Checking for Success Msg");
					// Success is recognised only when "Sent to:" appears after the page's foot
					// div; neither marker alone is enough.
					int ini = strResponse.indexOf("<div class=\"foot\">"); // end of message page
					if (ini != -1) {
						if (strResponse.indexOf("<b>Sent to:</b>", ini) != -1) { return "Good"; }
					}
					
					// Check to see if errors were returned
					Timber.d("Checking for Error Msg");
					// A failed send shows the form again, and the error is taken as the text of
					// the last <p> before the form. For example, "<p>No such
					// user</p>...action="/pm/new"" gives "No such user"; adding 3 skips the "<p>"
					// tag.
					ini = strResponse.indexOf("action=\"/pm/new\""); // message form shown again
					if (ini != -1) {
						ini = strResponse.lastIndexOf("<p>", ini);
						if (ini != -1) {
							int fin = strResponse.indexOf("</p>", ini);
							errorMsg = strResponse.substring(ini+3, fin);
							return "Bad";
						}
					}
					
					Timber.d("Unknown Response"); 
					errorMsg = "Unknown Response";
					return "Bad";
				} else { errorMsg = "Unknown Action"; return "Bad"; }
	        } catch(Exception e) { 
	        	// Any exception becomes "Bad" with a generic message, so onPostExecute always sees
	        	// one of the two results.
	        	Timber.d("Exception in Aysc: " + e.getLocalizedMessage());
	        	errorMsg = "Something went wrong, please contact the GameFlux Developer";
	            return "Bad"; 
	        }
		}
		
        /**
         * Runs on the UI thread before doInBackground, showing the bar and clearing the state left
         * by an earlier run.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBarStatus++;
            action = "";
            errorMsg = "";
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (result == null) {
        		Toast.makeText(ctx, "Action was Not Successful", Toast.LENGTH_SHORT).show();
        	} else if (action.contentEquals("sendMessage")) {
	        	// "Good" confirms and closes the dialog; "Bad" shows any error text and unlocks
	        	// the inputs so the user can edit and retry.
	        	if (result.contentEquals("Good")) {
	        		Toast.makeText(ctx, "Message Sent", Toast.LENGTH_SHORT).show();
					dialog.cancel();
	        	} else if (result.contentEquals("Bad")) { 
					if (errorMsg != "") { Toast.makeText(ctx, "Error: " + errorMsg, Toast.LENGTH_LONG).show(); }
					enableViews(true);
	        	}
        	}
        		
            // The bar hides only once the count falls below one, so overlapping tasks keep it
            // visible.
            progressBarStatus--;
            if (progressBarStatus < 1) { progressBar.setVisibility(View.GONE); }
        }
	}

}
