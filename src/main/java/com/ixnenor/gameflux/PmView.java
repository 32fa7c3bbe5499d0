/*
 * Shows one stored private message in a dialog, loaded from DbAdapter by username and list
 * position. The constructor fills the header and body and shows the reply, delete and archive
 * buttons according to the box the message is in. show() displays the dialog and either marks the
 * message read locally or, if it has no read date yet, starts a PmAction to download the message
 * page. PmAction handles downloading (HTML parsed with HtmlCleaner XPath for the body and read
 * date, then saved), deleting and archiving (a form post, after which the local copy is retyped
 * and the dialog closed). msgActionState switches between the button row and an error line;
 * progressBarStatus counts running tasks.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

import timber.log.Timber;

public class PmView {
	
	private final Context ctx;
	final Dialog dialog;
	private final DbAdapter dbAdapter;
	private final MessageItem messageItem;
	private final String date_format;
	private final String gfUsername;
	/**
	 * Set when the stored message has no read date; show() then downloads the page instead of just
	 * marking the message read.
	 */
	private boolean queryUrl;
	/**
	 * The last state passed to msgActionState; after a download the buttons appear only if this is
	 * still 0.
	 */
	private int currMsgState;
	private ProgressBar progressBar;
	/**
	 * Count of running PmAction tasks, used to hide the progress bar only when none remain.
	 */
	private int progressBarStatus;
	private final ImageButton imgBtnReply, imgBtnDelete, imgBtnArchive, imgBtnReport;
	private TextView txtMessage, txtSeendate, txtMsg;
	
	private LinearLayout setBtnActions = null;

	public PmView(Context ctx, DbAdapter dbAdapter, String gfUsername, int arrCursor) {

    	this.ctx = ctx; // refer back to activity ctx
		this.dialog = new Dialog(ctx);
		this.dbAdapter = dbAdapter;
		this.gfUsername = gfUsername;
		this.queryUrl = false;
		this.currMsgState = 0;
		this.progressBarStatus = 0;
		
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_pm_view);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.setCanceledOnTouchOutside(false);
		
		progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar2);
		TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
		TextView txtFrom = (TextView)dialog.findViewById(R.id.txtFrom);
		TextView txtTo = (TextView)dialog.findViewById(R.id.txtTo);
		TextView txtPostdate = (TextView)dialog.findViewById(R.id.txtPostdate);
		txtSeendate = (TextView)dialog.findViewById(R.id.txtSeendate);
		this.txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
		setBtnActions = (LinearLayout)dialog.findViewById(R.id.setBtnActions);
		txtMsg = (TextView)dialog.findViewById(R.id.msg);
		imgBtnReply = (ImageButton)dialog.findViewById(R.id.imgBtnReply);
		imgBtnDelete = (ImageButton)dialog.findViewById(R.id.imgBtnDelete);
		imgBtnArchive = (ImageButton)dialog.findViewById(R.id.imgBtnArchive);
		imgBtnReport = (ImageButton)dialog.findViewById(R.id.imgBtnReport);
		
		// The report button is hidden whatever the message type.
		imgBtnReport.setVisibility(View.GONE);
		
		// Load Date Format
		int numDateFormats = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("dateFormat", ctx.getString(R.string.dateFormatDefault)));
		date_format = ctx.getResources().getStringArray(R.array.dateFormatValue1)[numDateFormats];

		// If no message is found, messageItem is null, the rest of the setup is skipped and show()
		// does nothing.
		messageItem = dbAdapter.getMessage(gfUsername, arrCursor, date_format);
		
		if (messageItem != null) {
			imgBtnReply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String strSubject = messageItem.messageTitle;
					// The prefix is added only once: "Hi" becomes "Re: Hi", and "Re: Hi" is left
					// unchanged. The message author becomes the recipient.
					if (!strSubject.startsWith("Re: ")) { strSubject = "Re: " + strSubject; }
					new PmCreate(PmView.this.ctx, messageItem.author, strSubject);
				}
			});
			imgBtnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Deleting asks for confirmation first; archiving starts at once.
					new AlertDialog.Builder(ctx)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Confirm")
					.setMessage("Are you sure you want to delete this message?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new PmAction().execute("deleteMessage");
						}
					})
					.setNegativeButton("No", null)
					.show();
					
				}
			}); 
			imgBtnArchive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new PmAction().execute("archiveMessage");
				}
			});
			imgBtnReport.setOnClickListener(new View.OnClickListener() { // No Implementation Yet
				public void onClick(View v) {
				}
			});
			
			txtTitle.setText(this.messageItem.messageTitle);
			// For sent mail the current user is the sender, and the author field holds the
			// recipient.
			if (this.messageItem.type.contentEquals("outbox")) {
				txtFrom.setText(gfUsername);
				txtTo.setText(this.messageItem.author);
			} else {
				txtFrom.setText(this.messageItem.author);
				txtTo.setText(gfUsername);
			}
			txtPostdate.setText("Sent: " + this.messageItem.lastpost_fmt);

			
			// A positive read time is shown as-is; otherwise the line stays blank and the page is
			// fetched when the dialog is shown.
			if (this.messageItem.getSeenpostEpoch() > 0) { this.txtSeendate.setText("Read: " + this.messageItem.seenpost_fmt); } else { this.txtSeendate.setText(""); queryUrl = true; }
			// Buttons show straight away only when a body is already stored; otherwise state 0
			// holds until a download fills it in.
			if (this.messageItem.message.length() > 0) { msgActionState(1); } else { msgActionState(0); }

			txtMessage.setText(Html.fromHtml(this.messageItem.message));
			// Makes long message text scroll inside the TextView.
			txtMessage.setMovementMethod(new ScrollingMovementMethod());

			// Inbox messages get every action, while outbox and archive messages can only be
			// deleted; any other type keeps the layout's defaults.
			if (this.messageItem.type.contentEquals("inbox")) {
				imgBtnReply.setVisibility(View.VISIBLE);
				imgBtnDelete.setVisibility(View.VISIBLE);
				imgBtnArchive.setVisibility(View.VISIBLE);
			} else if (this.messageItem.type.contentEquals("outbox")) {
				imgBtnReply.setVisibility(View.GONE);
				imgBtnDelete.setVisibility(View.VISIBLE);
				imgBtnArchive.setVisibility(View.GONE);
			} else if (this.messageItem.type.contentEquals("archive")) {
				imgBtnReply.setVisibility(View.GONE);
				imgBtnDelete.setVisibility(View.VISIBLE);
				imgBtnArchive.setVisibility(View.GONE);
			}

		}
			
	}

	public void show() {
		if (messageItem != null) {
			dialog.show();
			if (queryUrl) { // download message if it has no read date yet
				new PmAction().execute("downloadMessage");
			} else {
				// A message that already has a read date is marked read in the database without a
				// network request.
				dbAdapter.setMessageStatus(gfUsername, messageItem.messageId, MessageItem.STATUS_READ);
				if (ctx instanceof MainActivity) { 
					Timber.d("Invalidated TAB HOST1"); 
				}
			}
		}
	}
	
	/**
	 * Both views are hidden first, so each state starts from nothing shown and turns on only what
	 * it needs.
	 */
	public void msgActionState(int newState) {
		// 0 initial state, nothing shown
		// 1 shows message action buttons
		// 2 nothing shown
		// 3 error trying to retrieve data
		setBtnActions.setVisibility(View.GONE);
		txtMsg.setVisibility(View.GONE);
		
        switch (newState) {
	        case 0: // initial state
	            break;
	        case 1: // viewing message
	        	setBtnActions.setVisibility(View.VISIBLE);
	    		break;
	        case 2:
	    		break;
	        case 3: // error trying to retrieve data
	        	txtMsg.setText("Error trying to retrieve Data");
	        	txtMsg.setVisibility(View.VISIBLE);
	    		break;
        }
        currMsgState = newState;
	}
	
	/**
	 * Enables or disables all four action buttons together, including the hidden report button.
	 */
	private void enableBtns(boolean b) { // b == true, enable, b == false, disable
		imgBtnReply.setEnabled(b);
		imgBtnDelete.setEnabled(b);
		imgBtnArchive.setEnabled(b);
		imgBtnReport.setEnabled(b);
	}

	/**
	 * Runs the action named by the first execute() argument and returns "Good" on success or null
	 * on any failure, including exceptions.
	 */
	public class PmAction extends AsyncTask<String, Integer, String> {
		String action = "";
		@Override
		protected String doInBackground(String... params) {
			boolean goodAction = false;
			action = params[0];
			User user = new User(ctx);
			HttpGfRequest httpRequest = new HttpGfRequest(ctx, dbAdapter);
			try {
				// Box and type are only filled in for sent and archived messages; for inbox
				// messages both stay empty in the delete and archive forms.
				String strBox = "", strType = "";
				if (messageItem.type.contentEquals("inbox")) {
					// do nothing
				} else if (messageItem.type.contentEquals("outbox")) {
					// The box value is read from the message URL after "&amp;" is unescaped. For
					// example, "?box=3&id=9" gives "3", and with no "&" after it the value runs to
					// the end.
					String strUrl = messageItem.url.replace("&amp;", "&");
					int ini = strUrl.indexOf("box=");
					int fin = strUrl.indexOf("&", ini);
					if (fin == -1) { fin = strUrl.length(); }
					if (fin != -1) { // end of page
						strBox = strUrl.substring(ini+4, fin);
					} else { strBox = "0"; }
					strType = "sent"; 

				} else if (messageItem.type.contentEquals("archive")) {
					strType = "archive"; 
				}
				
				if (action.contentEquals("downloadMessage")) {
			        String strUrl;
			        try {
			            // The stored URL is unescaped from "&amp;" and then URL-decoded; if it
			            // ends up empty, the task fails without a request.
			            strUrl = URLDecoder.decode(messageItem.url.replace("&amp;", "&"), "UTF-8").trim();
			        } catch (UnsupportedEncodingException e1) { strUrl = ""; }

					if (strUrl.length() == 0) { return null; }
					// The stored value is a path, so it is appended to the site root.
					String strResponse = httpRequest.sendPost("https://gamefaqs.gamespot.com" + strUrl);
					if (strResponse == null) { return null; }
				    Timber.d("CLEANER INI");
				    HtmlCleaner cleaner = new HtmlCleaner(); 
				    SimpleHtmlSerializer serializer = new SimpleHtmlSerializer(cleaner.getProperties());
				    Timber.d("CLEANER START");
				    // HtmlCleaner turns the page into a well-formed tree so that the XPath queries
				    // below can run on it.
				    TagNode rootTag = cleaner.clean(strResponse);
				    Timber.d("CLEANER END");
				    boolean foundMsgBody = false;
				    
					// Grab Message Text if not already set
					if (messageItem.message.length() < 1) {
					    // The first paragraph of the message body is kept as HTML, because it is
					    // later rendered with Html.fromHtml.
					    Object[] msgBodies = rootTag.evaluateXPath("//div[@class='pod pm']/div[@class='body']/p"); 
					    if (msgBodies.length <= 0) { Timber.d("Message Body NOT Found!"); foundMsgBody = false; }
					    else {
		        	    	messageItem.message = serializer.getAsString((TagNode)msgBodies[0]);
		        	    	Timber.d("Message Body Found!");
		        	    	foundMsgBody = true;
					    }
					} else { foundMsgBody = true; }
					
					// Grab Date Last Read, converted with the user's GMT offset
					Object[] divFoot = rootTag.evaluateXPath("//div[@class='foot']");
					// The download succeeds only if a body is available (stored or just found) and
					// a foot div exists; the read date itself is optional.
					if (foundMsgBody && divFoot.length > 0) {
		        	    String strDivFoot = ((TagNode)divFoot[0]).getText().toString();
						// The lazy match stops at the first "M", so "read on 5:06 PM" captures
						// "5:06 PM".
						Pattern pDate = Pattern.compile("read on (.*?M)");
						Matcher mDate = pDate.matcher(strDivFoot);
						if (mDate.find()) { 
							// Non-breaking space entities are removed before the text is converted
							// with the user's GMT offset, e.g. "-0800".
							String strSeenDate = mDate.group(1).replace("&nbsp;","");
							Timber.d("from: " + strSeenDate);
							messageItem.setSeenpost(strSeenDate, ZonedDateTime.now(user.getUserTimezone().toZoneId()).format(DateTimeFormatter.ofPattern("xx")), date_format);
						}
						goodAction = true;
					}
					
				} else if(action.contentEquals("sendMessage")) {
					// These actions make no request here and always count as successful.
					goodAction = true;
					
				} else if (action.contentEquals("deleteMessage")) {
					HashMap<String, String> Vars = new HashMap<String, String>();
					// Delete and archive post the same fields to the same address and differ only
					// in the name of the submit field.
					Vars.put("key", user.getOnlineKey()); 
					Vars.put("id", String.valueOf(messageItem.messageId));
					Vars.put("box", strBox);
					Vars.put("type", strType);
					Vars.put("delete", "Delete Message");
					Timber.d("deleteMessage; key:" + user.getOnlineKey() + ", id:" + messageItem.messageId + ", box:" + strBox + ", type:" + strType + ",");
					String strResponse = httpRequest.sendPost("https://gamefaqs.gamespot.com/pm/go", Vars);
					// Any non-null response counts as success; the response body is not inspected.
					if (strResponse == null) { return null; }
					goodAction = true;
					
				} else if (action.contentEquals("archiveMessage")) {
					enableBtns(false);
					HashMap<String, String> Vars = new HashMap<String, String>();
					Vars.put("key", user.getOnlineKey()); 
					Vars.put("id", String.valueOf(messageItem.messageId));
					Vars.put("box", strBox);
					Vars.put("type", strType);
					Vars.put("archive", "Archive Message");
					Timber.d("archiveMessage; key:" + user.getOnlineKey() + ", id:" + messageItem.messageId + ", box:" + strBox + ", type:" + strType + ",");
					
					String strResponse = httpRequest.sendPost("https://gamefaqs.gamespot.com/pm/go", Vars);
					if (strResponse == null) { return null; }
					goodAction = true;

				} else if (action.contentEquals("reportMessage")) {
					goodAction = true;
					
				} else {
					// Any other action name fails.
					return null;
				}

				if (!goodAction) { return null; }
				return "Good";
	        } catch(Exception e) { 
	        	Timber.d("Exception in Aysc: " + e.getLocalizedMessage());
	            return null;
	        }
		}
		
        /**
         * Runs on the UI thread before the background work: shows the bar and counts this task.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBarStatus++;
        	// Make sure user can't perform additional actions
            if (!action.contentEquals("downloadMessage")) { enableBtns(false); }
            
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// Every failure shows this generic message first; the branches below then handle each
        	// action.
        	if (result == null) { 
        		Toast.makeText(ctx, "Action was Not Successful", Toast.LENGTH_SHORT).show();
        	} 
        	if (action.contentEquals("downloadMessage")) {
	        	if (result == null) { 
	        		// State 3 hides the buttons and shows the retrieval error line.
	        		msgActionState(3);
	        	} else {
	        		// The downloaded body and read date are saved, the message is marked read, and
	        		// the header and text are refreshed.
	        		dbAdapter.addMessage(messageItem, gfUsername);
	        		dbAdapter.setMessageStatus(gfUsername, messageItem.messageId, MessageItem.STATUS_READ);
	        		if (ctx instanceof MainActivity) {			
	        			Timber.d("Invalidated TAB HOST2"); 
	        		}
        			if (messageItem.getSeenpostEpoch() > 0) { txtSeendate.setText("Read: " + messageItem.seenpost_fmt); } else { txtSeendate.setText(""); }
        			txtMessage.setText(Html.fromHtml(messageItem.message));
        			if (currMsgState == 0) { msgActionState(1); }
	        	}
        		
        	} else if (action.contentEquals("sendMessage")) {

        	} else if (action.contentEquals("deleteMessage")) {
	        	if (result == "Good") {
	        		// On success the local copy is retyped as "delete" and saved; the dialog
	        		// closes whatever the outcome.
	        		messageItem.type = "delete";
	        		dbAdapter.addMessage(messageItem, gfUsername);
	    			Toast.makeText(ctx, "Message Deleted", Toast.LENGTH_SHORT).show();
	        	}
	        	dialog.cancel();
	        } else if (action.contentEquals("archiveMessage")) {
	        	if (result == "Good") {
	        		// On success the local copy moves to the "archive" type and is saved; the
	        		// dialog closes either way.
	        		messageItem.type = "archive";
	        		dbAdapter.addMessage(messageItem, gfUsername); 
	        		Toast.makeText(ctx, "Message Archived", Toast.LENGTH_SHORT).show();
	        	}
	        	dialog.cancel();
	        } else if (action.contentEquals("reportMessage")) {

	        }

			// Buttons are re-enabled after every action, whatever its result.
			enableBtns(true);
        	
            // The bar hides only when no other task is still running.
            progressBarStatus--;
            if (progressBarStatus < 1) { progressBar.setVisibility(View.GONE); }
        }
	}

}
