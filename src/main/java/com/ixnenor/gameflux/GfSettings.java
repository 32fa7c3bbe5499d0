/*
 * Downloads the basic settings page for the signed-in user, scrapes several values from it and
 * writes them into the stored user record. The values are the username, timezone, topics and
 * messages per page, user level and an online key. processSource is a static parser returning a
 * string map, and doInBackground calls it only when the user is logged in. The database and
 * current login are updated only for a user already stored. Timezone and both page sizes fall back
 * to defaults, so only the username and a stored match decide whether the update runs.
 * onPostExecute shows a result toast only when showToast was set before execute.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixnenor.gameflux.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/*
 * GfSettings class to facilitate a thread/asynctask to Retrieve Settings
 */
public class GfSettings extends AsyncTask<Integer, Integer, Integer> {

	private final Context ctx;
	public static final int RET_FAILURE = 0;
	public static final int RET_SUCCESS = 1;
	/**
	 * Set to true before execute to get a toast with the sync result.
	 */
	public boolean showToast;
	public static final String GF_SETTINGS_BASIC_URL = "https://gamefaqs.gamespot.com/user/settings_basic";
	public static final String GF_SETTINGS_ADV_URL = "https://gamefaqs.gamespot.com/user/settings_advanced";
	
	/*
	 * Constructor
	 */
	public GfSettings(Context ctx) {
		Timber.d("Ini GF Settings");
		this.ctx = ctx;
		showToast = false;
	}

	public static HashMap<String, String> processSource(String source)
	{
		Timber.d("Processing GF Settings Source; length: %s",source != null ? source.length() : null);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		if (!hashMap.containsKey("gf_user"))
		{
			// Matches an anchor whose class contains "welcome" and captures its link text, e.g. <a
			// class="welcome" href="/u">Bob</a> gives Bob.
			String patternStr = "<a.*?"+"class"+"\\s*=\\s*\".*?"+"welcome"+".*?\".*?>(.*?)<.*?\\/a>";
			int index = 0;
			while (true)
			{
				int gfuserPos = source.indexOf("welcome", index);
				if (gfuserPos == -1)
					break;
				int a_start = source.lastIndexOf("<a",gfuserPos);
				int attrPos = source.lastIndexOf("class",gfuserPos);
				int a_end = source.indexOf("a>",gfuserPos);
				// Each "welcome" occurrence is tried only when "<a" comes before "class", which
				// comes before the word, which comes before the closing "a>"; otherwise the search
				// moves one character past it and continues.
				if ((a_start != -1) && (attrPos != -1) && (a_end != -1))
				{
					if ((a_start < attrPos) && (attrPos < gfuserPos) && (gfuserPos < a_end))
					{
						Pattern pattern = Pattern.compile(patternStr);
						// a_end + 2 keeps the "a>" inside the substring so the closing part of the
						// pattern can match.
						Matcher matcher = pattern.matcher(source.substring(a_start, a_end + 2));
						if (matcher.find())
						{
							hashMap.put("gf_user", matcher.group(1).trim());
							break;
						}
					}
				}
				index = gfuserPos + 1;
			}
			if (!hashMap.containsKey("gf_user"))
			{		
				Timber.w("Error trying to find GF Username; Did not find via 1st search");
			}
		}

		if (!hashMap.containsKey("gf_user"))
		{
			// Fallback: takes the text after the first '>' following the last "/user" before the
			// "icon-cog" marker, e.g. <a href="/user">Bob</a> gives Bob; an index failure is
			// caught and leaves the key missing.
			int indexGfuser = source.indexOf("icon-cog");
			if (indexGfuser != -1)
			{
				try {
					int indexTag = source.lastIndexOf("/user", indexGfuser);
					int indexStartTag = source.indexOf(">", indexTag) + 1;
					int indexEndTag = source.indexOf("<", indexStartTag);
					
					hashMap.put("gf_user",source.substring(indexStartTag, indexEndTag).trim());
					Timber.d("User GF Name:" + hashMap.get("gf_user"));
				} catch (Exception e) {
					Timber.e(e, "Exception trying to find GF Username");	
				}
			}
			if (!hashMap.containsKey("gf_user"))
			{		
				Timber.e("Error trying to find GF Username; Did not find icon-cog");
			}
		}
		
		Timber.d("User GF Name:" + hashMap.get("gf_user"));
		
		// Timezone selection
		String tzSelection = GfSettingsHelper.isolateTimezone(source);
		String userTimeZone = null;
		
		if (!tzSelection.isEmpty()) {
			userTimeZone = GfSettingsHelper.getSelectedTimezone(tzSelection);
			if (userTimeZone == null) Timber.w("GF Timezone selection could not be found!");
		}
		
		// A missing or unmatched timezone falls back to America/Los_Angeles, so time_diff is
		// always in the map.
		if (userTimeZone == null) {
			userTimeZone = "America/Los_Angeles";
			Timber.w("GF Timezone was not set, defaulting to %s", "America/Los_Angeles");
		}
		
		Timber.d("GF Timezone: %s", userTimeZone);
		
		hashMap.put("time_diff", userTimeZone);
		
		int selectedValue = -1;
		
		// Topics per page
		int indexField = source.indexOf("name=\"topp\"");
		if (indexField != -1)
		{
			int indexFieldName = source.indexOf("name=\"topp\"");
			int indexEndSelectTag = source.indexOf("</select>",indexFieldName);
			// Prefers the selected option's visible text with its non-digits stripped, e.g.
			// <option value="2" selected>50 topics</option> gives 50; without a usable selected
			// option, the first option's value attribute is used instead.
			String patternStr = "<option.*?value=\"(\\d+)\".*?selected.*?>(.*?)</option>";
			Pattern pattern = Pattern.compile(patternStr);
			// The search covers only the text from the field name up to the next </select>; if
			// there is no closing tag, substring throws, and doInBackground catches it and returns
			// RET_FAILURE.
			Matcher matcher = pattern.matcher(source.substring(indexFieldName, indexEndSelectTag));
			
			if (matcher.find() && (matcher.group(1) != null) && (matcher.group(2) != null))
			{
				String value = matcher.group(2).replaceAll("[^0-9]", "");
				
				try {
					selectedValue = Integer.valueOf(value);
				} catch (Exception e) {
					Timber.w(e, "Could not parse topics per page value: %s", value);
				}
			}
			if (selectedValue <= 0) {
				patternStr = "<option.*?value=\"(\\d+)\".*?>(.*?)</option>";
				pattern = Pattern.compile(patternStr);
				matcher = pattern.matcher(source.substring(indexFieldName, indexEndSelectTag));
				if (matcher.find() && (matcher.group(1) != null))
				{
					String value = matcher.group(1).replaceAll("[^0-9]", "");
					
					try {
						selectedValue = Integer.valueOf(value);
					} catch (Exception e) {
						Timber.w(e, "Could not parse topics per page value: %s", value);
					}
				}
			}
		} else {
			Timber.w("GF Topics per Page could not be found!");
		}
		
		// A zero, negative or unparsed value ends at the default of 20.
		if (selectedValue <= 0) {
			selectedValue = 20;
			Timber.w("Topics per page was not set, defaulting to %s" , 20);
		}
		
		Timber.d("GF Topics per Page: %s", selectedValue);
		hashMap.put("topics_perp", String.valueOf(selectedValue));
		
		int selectedValue2 = -1;
		
		// Posts per page
		int indexField2 = source.indexOf("name=\"msgp\"");
		if (indexField2 != -1)
		{
			// Uses the same two-step option lookup as topics per page, applied to the msgp select,
			// with a default of 10.
			int indexFieldName = source.indexOf("name=\"msgp\"");
			int indexEndSelectTag = source.indexOf("</select>",indexFieldName);
			String patternStr = "<option.*?value=\"(\\d+)\".*?selected.*?>(.*?)</option>";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(source.substring(indexFieldName, indexEndSelectTag));
			
			if (matcher.find() && (matcher.group(1) != null) && (matcher.group(2) != null))
			{
				String value = matcher.group(2).replaceAll("[^0-9]", "");
				
				try {
					selectedValue2 = Integer.valueOf(value);
				} catch (Exception e) {
					Timber.w(e, "Could not parse messages per page value: %s", value);
				}
			} 
			if (selectedValue2 <= 0) {
				patternStr = "<option.*?value=\"(\\d+)\".*?>(.*?)</option>";
				pattern = Pattern.compile(patternStr);
				matcher = pattern.matcher(source.substring(indexFieldName, indexEndSelectTag));
				if (matcher.find() && (matcher.group(1) != null))
				{
					String value = matcher.group(1).replaceAll("[^0-9]", "");
					
					try {
						selectedValue2 = Integer.valueOf(value);
					} catch (Exception e) {
						Timber.w(e, "Could not parse messages per page value: %s", value);
					}
				}
			}
		} else {
			Timber.w("GF Messages per Page could not be found!");
		}
		
		if (selectedValue2 <= 0) {
			selectedValue2 = 10;
			Timber.w("Messages per page was not set, defaulting to %s", 10);
		}
		
		Timber.d("GF Messages per Page: %s", selectedValue2);
		hashMap.put("posts_perp", String.valueOf(selectedValue2));
		
		
		// User level, from the settings page's "User Level" row; left out when the row is missing
		int gfLevel = LoginHelper.parseGfLevel(source);
		if (gfLevel != -1)
			hashMap.put("level", String.valueOf(gfLevel));

		// Key Value
		String gfKeyOnline = LoginHelper.parseKey(source);
		if (gfKeyOnline != null)
		{
			hashMap.put("keyOnline", gfKeyOnline);
			Timber.d("got Online gfKey:" + StringUtils.safeRedact(hashMap.get("keyOnline")));
		} else {
			Timber.d("Did not find Online gfKey");
		}

		Timber.d("gfSettings hashMap result size: " + hashMap.size());
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			Timber.d("   hashMap<" + entry.getKey() + ">: " + (entry.getKey().equals("keyOnline") ? StringUtils.safeRedact(entry.getValue()) : entry.getValue()));	
		}

		return hashMap;
	}
	
	@Override
	protected Integer doInBackground(Integer... args) {
		// The signed-in name is read first so it can be compared with the scraped account after
		// the update.
		User u = new User(ctx);
		String curGfUser = u.getGfUsername();
		int ret = RET_FAILURE;
		
		try {
			Timber.d("Going to get Settings");
			String res = null;
			// Nothing is fetched when the user is not logged in, so the task returns RET_FAILURE.
			if (u.isLoggedIn())
			{
				HttpGfRequest req = new HttpGfRequest(ctx);
				res = req.sendPost(GF_SETTINGS_BASIC_URL);
			}
			Timber.d("ret is "+((res == null) ? "NULL" : "Not null"));

			if (res != null) {
				// Parse the results
				HashMap<String, String> hashMap = processSource(res);
				
				// validate that the object contains all the required values
				if ((hashMap != null) && hashMap.containsKey("gf_user") && hashMap.containsKey("time_diff")) {
					Timber.d("Going to update user: '" + hashMap.get("gf_user") + "'");

					DbAdapter dbAdapter = ((MyApplication) ctx.getApplicationContext()).getDbAdapter();
					UserObj user = dbAdapter.getUser(hashMap.get("gf_user"), true);
					// Settings are applied only to a user already in the database; an unknown
					// account leaves ret at RET_FAILURE.
					if (user != null) {
						// user exists. Update
						if (hashMap.containsKey("level"))
							user.level = Integer.valueOf(hashMap.get("level"));
						user.timeDiff = hashMap.get("time_diff");	
						user.topicsPerP = Integer.valueOf(hashMap.get("topics_perp"));	
						user.postsPerP = Integer.valueOf(hashMap.get("posts_perp"));	
						
						// perform update with the new values	
						dbAdapter.addUser(user);
						
						if (curGfUser.contentEquals(user.gfUser)) {
							Timber.d("Gfuser is logged in. Updating current login with new settings");
							u.switchLogin(user);
						}
						
						ret = RET_SUCCESS;
						
					}
				} else {
					Timber.d("Could not update user settings; hashMap: " + ((hashMap != null) ? "NOT NULL" : "NULL") + " check if missing keys '"+"gf_user"+"' and '"+"time_diff"+"'");	
				}
			}
		} catch (Exception e) {
			Timber.e(e, "Error trying to get Settings");
		}
		return ret;
	}
	
	@Override
	protected void onPreExecute () {
		
	}
	
	@Override
	/*
	 * athread complete callback
	 */
	protected void onPostExecute(Integer result) {
		//update UI if wanted
		if (ctx != null)
		{
			if (showToast) {
				if (result == RET_SUCCESS)
				{
					Toast toast = Toast.makeText(ctx, "Settings Sync Success", Toast.LENGTH_SHORT);
					toast.show();
				} else if (result == RET_FAILURE) {
					Toast toast = Toast.makeText(ctx, "Settings Sync Failure", Toast.LENGTH_SHORT);
					toast.show();	
				}
			}
		}
	}

}
