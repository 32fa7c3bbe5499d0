/*
 * Fetches a user's board profile page in the background, parses it into label/value pairs and
 * shows them in a dialog table. The caller sets dialog before execute. onPreExecute hides the PM
 * and tag buttons, doInBackground downloads the page and runs processSource, and onPostExecute
 * hides the progress bar and shows either an error line or one row per profile key. The parsed map
 * is kept in the hashMap field, which processSource replaces on each call and onPostExecute reads.
 * For a user already stored, the board user name is saved and pushed into the current login if
 * that account is signed in.
 */
package com.ixnenor.gameflux;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import timber.log.Timber;

/*
 * GfProfile class to facilitate a thread/asynctask to Retrieve a Profile
 */
public class GfProfile extends AsyncTask<String, Integer, Integer> {

	private final Context ctx;
	private final String gfUsername;
	public static final int RET_FAILURE = 0;
	public static final int RET_SUCCESS = 1;
	public static final String GFBOARDUSERNAME = "User Name";
	private HashMap<String, String> hashMap;
	/**
	 * Fixed display order of the dialog rows; each entry must equal a left-hand cell of the
	 * profile table exactly, and any missing one is shown with an empty value.
	 */
	private final String[] profileKeys = {GFBOARDUSERNAME, "User ID", "Board User Level", "Account Created", "Last Visit", "Signature", "Karma", "Active Messages Posted"};
	public static final String GF_PROFILE_USER_URL = "https://gamefaqs.gamespot.com/user";
	public Dialog dialog;
	private ProgressBar progressBar1;
	private String pmUsernameStr;
	private Button btnSendPm;
	private Button btnSetTagText;
	private String tagText;
	
	/*
	 * Constructor
	 */
	public GfProfile(Context ctx, String username) {
		this.ctx = ctx;
		this.gfUsername = username;
		dialog = null;
		progressBar1 = null;
		pmUsernameStr = "";
		tagText = "";
	}
	
	public HashMap<String, String> processSource(String source) {
		Timber.d("processSource()");
		hashMap = new HashMap<String, String>();
		
		// Takes the value attribute of the tag holding name="to", e.g. <input name="to"
		// value="Bob"> gives Bob: the search steps back to the '<', forward to value=", and on to
		// the next quote.
		int indexTo = source.indexOf("name=\"to\"");
		if (indexTo != -1) {
			try {
				int indexLt = source.lastIndexOf("<",indexTo);
				int indexValue = source.indexOf("value=\"", indexLt) + "value=\"".length();
				int indexClose = source.indexOf("\"",indexValue + 1);
				pmUsernameStr = source.substring(indexValue, indexClose);
			} catch (Exception e) {
				Timber.e(e, "Error trying to get SendPM Username");
			}
		}
		
		Timber.v("CLEANER INI");
		HtmlCleaner cleaner = new HtmlCleaner();
		Timber.v("CLEANER START");
		String xPathExpression = "";
		// HtmlCleaner turns the raw page into a well-formed tree so the XPath queries below can
		// run on it.
		TagNode rootNode = cleaner.clean(source);
		boolean foundUsername = false;
		Timber.v("CLEANER END");
		
		
		try {
		    xPathExpression = "//div[@class='name']";
		    Object[] profileNodes = rootNode.evaluateXPath(xPathExpression);
		    
		    if (profileNodes.length > 0) {
		    	// only the first name node is used
		    	TagNode profItem = (TagNode) profileNodes[0];
		    	String gfuser = profItem.getText().toString();
		    	if (gfuser != null)
		    		gfuser = gfuser.trim();
	    		Timber.d("GFUSER: " + gfuser);
	    		hashMap.put("gf_user", gfuser); 
	    		foundUsername = true;
		    }
		} catch (Exception e) {
			Timber.e(e, "GFUSER error");	
			// still try to read the profile table
			foundUsername = true;
		}
		
		try {
			xPathExpression = "//tbody";
			Object[] profileNodes = rootNode.evaluateXPath(xPathExpression);
			
			Timber.d("tbody tag count :" +profileNodes.length);
			
			// If no name div is found and no error was thrown, the table is skipped and the map
			// stays empty, which doInBackground treats as failure.
			if (foundUsername) { 
				if (profileNodes.length > 0) {
					List<? extends TagNode> rows = ((TagNode) profileNodes[0]).getChildTagList();
					Timber.d(" child Size:" + rows.size());
					
					// Only the first tbody is read; each row with exactly two cells becomes a
					// trimmed label-to-value entry, and rows with any other cell count are
					// skipped.
					for (TagNode tagNode : rows) {
				    	 List<? extends TagNode> cells = tagNode.getChildTagList();
				    	 int numProfProps = cells.size();

						if (numProfProps == 2) {
							hashMap.put(cells.get(0).getText().toString().trim(), cells.get(1).getText().toString().trim());
						}
				    }
				}
				
			} 
		} catch (Exception e) {
			Timber.e(e, "Gathering profile keys error");
		}

		Timber.d("gfProfile hashMap result size: " + hashMap.size());
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			Timber.d("hashMap<" + entry.getKey() + ">: " + entry.getValue());	
		}

		return hashMap;
	}
	
	public String getProfileURL() {
		return getProfileURL(this.gfUsername);
	}
	
	/**
	 * Builds the community boards URL from the URL-encoded name, e.g. "Some User" gives
	 * .../community/Some+User/boards; if encoding throws, the result is an empty string.
	 */
	public String getProfileURL(String gfUsername) {
		String profile_url = "";
		
		try {
			Timber.d("Creating URL with username: " + gfUsername);
			profile_url = "https://gamefaqs.gamespot.com/community/";
			profile_url += URLEncoder.encode(gfUsername,"UTF-8").trim() + "/boards";
		} catch (Exception e) {
			Timber.e(e, "Failed to getProfileURL");
			profile_url = "";
		}
		return profile_url;
	}
	
	/**
	 * Success needs both gf_user and "User Name", even when no stored user matches. ctx's
	 * application must be MyApplication.
	 */
	@Override
	protected Integer doInBackground(String... args) {
		Timber.d("doInBackground()");
		int ret = RET_FAILURE;

		String res = null;
		try {
			// A null context or an empty username skips the request, so res stays null and the
			// task returns RET_FAILURE.
			if ((ctx != null) && (!gfUsername.contentEquals(""))) {
				HttpGfRequest req = new HttpGfRequest(ctx);
				String url = getProfileURL(gfUsername);
				res = req.sendPost(url);
			}
		} catch (Exception e) {
			Timber.e(e, "Failed to get profile");	
		}
		if (res != null) {
			// Parse the results
			hashMap = processSource(res);
			
			// validate that the object contains all the required values
			if ((hashMap != null) && hashMap.containsKey("gf_user") && hashMap.containsKey(GFBOARDUSERNAME)) {
				DbAdapter dbAdapter = ((MyApplication) ctx.getApplicationContext()).getDbAdapter();
				UserObj user = dbAdapter.getUser(hashMap.get("gf_user"), true);
				ret = RET_SUCCESS;
				
				if (user != null) {
					
					Timber.d("Going to update user: '" + hashMap.get("gf_user") + "'");

					// Only the board user name is stored from the page; the other profile values
					// are used just for display.
					user.gfBoardUser = hashMap.get(GFBOARDUSERNAME);
					
					// perform update with the new values	
					dbAdapter.addUser(user);
					User curUser = new User(ctx);
					// The live login is refreshed only when the updated account is the one
					// currently signed in.
					if (curUser.getGfUsername().contentEquals(user.gfUser)) {
						Timber.d("Gfuser is logged in. Updating current login with new settings");
						curUser.switchLogin(user);
					}
					
					Timber.d("gfProfile Updated!");
						

				}
			}
		}

		return ret;
	}
	
	@Override
	protected void onPreExecute () {
		// Views are looked up only when dialog was set before execute; without it, every UI step
		// in this task is skipped.
		if (dialog != null) {
			progressBar1 = (ProgressBar) dialog.findViewById(R.id.progressBar1);
			btnSendPm = (Button) dialog.findViewById(R.id.buttonSendPM);
			btnSetTagText = (Button) dialog.findViewById(R.id.buttonSetTagText);
			if (btnSendPm != null)
				btnSendPm.setVisibility(View.GONE);
			if (btnSetTagText != null)
				btnSetTagText.setVisibility(View.GONE);
		}
	}
	
	@Override
	/*
	 * athread complete callback
	 */
	protected void onPostExecute(Integer result) {
		Timber.d("onPostExecute("+result+")");
		if (ctx != null)
		{
			if (dialog != null) {
			
				if (progressBar1 != null)
					progressBar1.setVisibility(View.GONE);
				
				// Any other result code leaves the dialog as it is, apart from the hidden progress
				// bar.
				if ((result == GfProfile.RET_FAILURE) || (result == GfProfile.RET_SUCCESS)) {
					if (result == GfProfile.RET_FAILURE) {
						TextView msg = (TextView) dialog.findViewById(R.id.msg);
						msg.setText("Error trying to retrieve Data");
						msg.setVisibility(View.VISIBLE);	
					}
					else {
						TableLayout userTable = (TableLayout) dialog.findViewById(R.id.userTable);
						for (String profileKey : profileKeys) {
							String tag = profileKey;
							String profileVal = hashMap.get(profileKey);
							if (profileVal == null)
								profileVal = "";
							// Three labels are shortened for display, and the level text gets ".
							// Awarded to" spliced in, e.g. "Regular Awarded to X" becomes "Regular
							// . Awarded to X".
							if (tag.contentEquals("Active Messages Posted")) {
								tag = "Active Messages";
							} else	if (tag.contentEquals("Board User Level")) {
								profileVal = profileVal.replace("Awarded to", ". Awarded to");
								tag = "Level";
							} else 	if (tag.contentEquals("Account Created")) {
								tag = "Created";
							} 
							
							TableRow tableRow = new TableRow(ctx);
							tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

							TextView tv = new TextView(ctx);
							tv.setTypeface(null, Typeface.BOLD);
							tv.setText(tag); // maybe add some spaces or tab

							TextView tv2 = new TextView(ctx);
							tv2.setPadding(20, 0, 0, 5);
							// Only the signature is parsed as HTML; the other values are shown as
							// plain text.
							if (tag.contentEquals("Signature"))
								tv2.setText(Html.fromHtml(profileVal));
							else
								tv2.setText(profileVal);

							tableRow.addView(tv);
							tableRow.addView(tv2);
							userTable.addView(tableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						}
					}
					
					

				}
			}
		}
	}

}
