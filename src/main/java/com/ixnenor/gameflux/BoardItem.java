/*
 * Holds one message board row: its link, a numeric id taken from the link, post and topic counts,
 * and the last post time. Each count is kept both as a number and as a display string prefixed "M:
 * ", "T: " or "L: ". The setters fill both forms at once; the constructor sets every count to -1
 * and its display form to null until a setter runs. setLastpost parses site text in a given zone
 * and shows it in the device zone. setLastpostEpoch rebuilds the same display from stored seconds.
 */
package com.ixnenor.gameflux;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class BoardItem implements ItemModel {
	public String url;
	public String boardTitle;
	public int boardId;
	
	/**
	 * Count fields read -1 while unset or unparseable; their display strings stay null only until
	 * a setter runs.
	 */
	private int postCnt;
	private String postCnt_fmt;
	
	private int topicCnt;
	private String topicCnt_fmt;
	
	public String desc;
	
	/**
	 * -1 means never set; 0 means a last-post string was given but could not be parsed.
	 */
	private long lastpost_epoch;
	public String lastpost_fmt;
	
	public String level;
	public boolean split;
	
	public int itemType;
	public boolean fav;
	
	public String boardType;
	
	public int order;
	
	
	public BoardItem(String boardTitle, String url)
	{
		this.url = url;
		this.boardTitle = boardTitle;
		
		StringBuilder bIdStrB = new StringBuilder();
		
		// For "/boards/32723340-THE PIT" the split gives "", "boards", "32723340-THE PIT"; without
		// the leading slash the id segment is at index 1.
		String[] parts = url.split("/");
		// ACCEPTED EXAMPLES: "boards/32723340-THE PIT" and "/boards/32723340-THE PIT"
		boolean normalLink = true; // starts with "/boards/"
		if (parts[0].length() != 0) normalLink = false; // starts with "boards/"
		
		try{ 
			bIdStrB.setLength(0);
			// A link too short for the chosen index throws ArrayIndexOutOfBoundsException, which
			// the catch turns into boardId 0.
			char[] idChars = parts[normalLink ? 2 : 1].toCharArray();
			// The id is parsed once the first non-digit after the leading digits is reached
			boolean pastId = false;
			for (char c : idChars) {
				if (!pastId && Character.isDigit(c))
				{
					bIdStrB.append(c);
				}
				else if (!pastId)
				{
					// For "32723340-THE PIT" the digits gather until '-', giving boardId 32723340.
					// A segment that starts with a non-digit parses "" and throws, setting 0 in
					// the catch. An all-digit segment never reaches this branch, so boardId keeps
					// its default 0.
					this.boardId = Integer.parseInt( bIdStrB.toString() );
					bIdStrB.setLength(0);
					bIdStrB.append(c);
					pastId = true;
				}
				else
				{
					bIdStrB.append(c);
				}
			}
		}
		catch(Exception e){
			this.boardId = 0;
		}
		
		
		this.postCnt = -1;
		this.postCnt_fmt = null;
		
		this.topicCnt = -1;
		this.topicCnt_fmt = null;
		
		this.desc = null;
		
		this.lastpost_epoch = -1;
		this.lastpost_fmt = null;

		this.level = null;
		
		this.split = false;
		
		this.itemType = -1;
		
		this.fav = false;
		this.boardType = "";

		this.order = -1;
	}
	
	public String getPostCntFmt() {
		return postCnt_fmt;
	}
	public int getPostCnt() {
		return postCnt;
	}
	public void setPostCnt(int postCnt) {
		this.postCnt = postCnt;
		
		// setPostCnt(5) gives postCnt_fmt "M: 5".
		this.postCnt_fmt = "M: "+postCnt;
	}
	public void setPostCnt(String postCnt) {
		try {
			// A null or non-numeric string stores -1 and shows "M: -1".
			this.setPostCnt( Integer.parseInt( postCnt ) );
		} catch (Exception e) {
			this.setPostCnt(-1);
		}
	}
	
	public String getTopicCntFmt() {
		return topicCnt_fmt;
	}
	public int getTopicCnt() {
		return topicCnt;
	}
	public void setTopicCnt(int topicCnt) {
		this.topicCnt = topicCnt;
		
		this.topicCnt_fmt = "T: "+topicCnt;
	}
	public void setTopicCnt(String topicCnt) {
		try {
			this.setTopicCnt( Integer.parseInt( topicCnt ) );
		} catch (Exception e) {
			this.setTopicCnt(-1);
		}
	}
	
	public String formatDisplayStr(Calendar lastPostTime, String gamefaq_lastPostDateFormat){
		// Builds and returns a date pattern for lastPostTime, not the formatted date itself.
		StringBuilder sb = new StringBuilder(gamefaq_lastPostDateFormat);
		
		Calendar now = Calendar.getInstance(lastPostTime.getTimeZone());
		
		// In the current year "M/d/yy h:mma" loses both 'y's, becoming "M/d/ h:mma", then the "/ "
		// slash is removed, giving "M/d h:mma". With "yy/M/d h:mma" the leading '/' is removed
		// instead.
		if(now.get(Calendar.YEAR) == lastPostTime.get(Calendar.YEAR)){
		    // Delete "year" formatting from result string.
		    int index = sb.indexOf("y");
		    while(index != -1){
		        sb.replace(index, index + 1, "");
		        index = sb.indexOf("y", index);
		    }
		    if(sb.charAt( 0 ) == '/' ){
		    	// Delete first char if its a '/'
		    	sb.deleteCharAt(0);
		    }else
		    {
			    index = sb.indexOf("/ ");
			    // Otherwise delete the '/' left in front of the first space
			    if(index != -1){
			        sb.deleteCharAt(index);
			    }
		    }
		
		}
		
		// now is moved back one year, so this branch covers posts older than a year; "M/d/yy
		// h:mma" is cut at the first space to "M/d/yy".
		now.add(Calendar.YEAR, -1);
		if(lastPostTime.before(now)){
		    // Dates more than a year ago keep only the part before the first space
		    int space = sb.indexOf(" ");
		    sb.delete(space, sb.length());
		}
		
		return sb.toString();
	}
	
	
	public void setLastpost(String lastpost, TimeZone destTZ, String gamefaq_lastPostDateFormat)
	{
		// A null pattern falls back to "M/d h:mma".
		if ( gamefaq_lastPostDateFormat == null ) gamefaq_lastPostDateFormat = "M/d h:mma";
		// Strip all "&nbsp;" entities
		lastpost = lastpost.replace("&nbsp;", "");
		// lastpost must not be null, because the replace above runs outside the try.
		try {
			
			// The text is read as a time in destTZ, so the epoch below is the true instant
			// regardless of the device's zone.
			ZonedDateTime tmpLastpost = GfSettingsHelper.parsePostDateTimeStamp(lastpost,destTZ.toZoneId());
			
			// Set epoch value here before converting lastpost to formatted string
			this.lastpost_epoch = tmpLastpost.toEpochSecond();
			Timber.d( "Got Lastpost Epoch:" + this.lastpost_epoch );

			DateTimeFormatter fmt = DateTimeFormatter.ofPattern( gamefaq_lastPostDateFormat );
			// Display uses the device's default zone, so the same epoch can show a different clock
			// time than the site's text.
			this.lastpost_fmt = tmpLastpost.withZoneSameInstant( ZoneId.systemDefault() ).format(fmt);
			
		}catch(Exception e){
			// Could not parse the date; keep the raw text
			Timber.w(e, "failed parsing and formatting lastpost");
			// On any parse or pattern failure the raw text, already stripped of "&nbsp;", is shown
			// instead.
			this.lastpost_epoch = 0;
			this.lastpost_fmt = lastpost;
		}
		 
		// The "L: " prefix is added on both the success and the failure path.
		this.lastpost_fmt = "L: "+this.lastpost_fmt;
	}
	
	
	public long getLastpostEpoch(){
		return this.lastpost_epoch;
	}
	public void setLastpostEpoch(long lastpost_epoch_val, String gamefaq_lastPostDateFormat)
	{
		if ( gamefaq_lastPostDateFormat == null ) gamefaq_lastPostDateFormat = "M/d h:mma";
		this.lastpost_epoch = lastpost_epoch_val;
		
		// Unlike setLastpost, nothing here is caught, so an invalid pattern throws
		// IllegalArgumentException to the caller.
		this.lastpost_fmt = "L: " +
				ZonedDateTime.ofInstant(Instant.ofEpochSecond(lastpost_epoch_val), ZoneId.systemDefault())
				.format( DateTimeFormatter.ofPattern(gamefaq_lastPostDateFormat) ); 
	}
	
		
}
