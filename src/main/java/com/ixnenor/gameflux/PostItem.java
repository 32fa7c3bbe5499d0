/*
 * Holds one forum post's author, raw HTML message, permission flags and timestamp, and turns them
 * into display form. getHtmlMessage rewrites the raw markup into tags that HtmlTagHandler and
 * Html.fromHtml render, builds spans once and caches them. setTimestamp parses the posted time
 * into epoch seconds and a local display string. The raw message and flags go through a Parcel,
 * while the cached spans are rebuilt after unparceling.
 */
package com.ixnenor.gameflux;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PostItem implements ItemModel, Parcelable{
	private String postId;
	private String author;
	private String message;
	private SpannableStringBuilder message_fmt;
	public String timestamp_fmt;
	// these flags allow us to keep track of whether the user owns the post
	// and what type of editing actions the should/can perform	
	public boolean topicCreator;
	public boolean editable;
	public boolean deleteable;
	public boolean closeable;
	public boolean edited;
	public int postNum;
	private long timestamp_epoch;
	public String userTag;
	public boolean moderator;
	 
	
	PostItem(String postId, String jsonId, String author, String message) {
		this.postId = postId;
		this.author = author;
		this.message = message;
		this.message_fmt = null;
		this.topicCreator = false;
		this.editable = false;
		this.deleteable = false;
		this.closeable = false;
		this.edited = false;
		this.userTag = "";
		this.moderator = false;
		this.postNum = -1;
		this.timestamp_epoch = -1;
		this.timestamp_fmt = null;
	}
	
	
	public PostItem(Parcel in) {
		this.readFromParcel(in);
	}

	public String getPostId() {
		return postId;
	}
	
	/**
	 * Text that fails to parse, null included, leaves postNum at -1, the same as the constructor
	 * default.
	 */
	public void setPostNum(String postId) {
		try {
			this.postNum = Integer.parseInt(postId);
		} catch (Exception ex) {
			// not valid number format; use null value;
			this.postNum = -1;
		}
	}
	
	
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Converts lazily; the first call also overwrites message with the rewritten markup, so later
	 * calls and parceling see that form.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	public Spanned getHtmlMessage() {
		if (message_fmt == null) {
			// strip opening anchor tags
			while ( message.contains("<a href") ) {
				int templatePos = message.indexOf("<a href");
				int endcitePos = message.indexOf(">", templatePos) + 1;
				String citetag = message.substring(templatePos, endcitePos);
				message = message.replace(citetag, "");
			}
			// strip </a> to avoid hanging tag markups
			message = message.replace("</a>", "");
			// set the mapping for the tags to Strings that can be handled by Html.fromHTML 
			message = message.replace("<span class=\"fspoiler\">", "<spoiler>").replace("</span>", "</spoiler>");
			message = message.replace("<cite>", "<cite><u><b>").replace("</cite>", "</b></u></cite>");
			// cleanup to condense reply line-spacing that occurs when quotes are found BEFORE user input in reply post
			message = message.replace("</blockquote><br /><br />", "</blockquote>");
			
			Timber.d("displaying final text");
			Timber.d(message);
			message_fmt = new SpannableStringBuilder(Html.fromHtml(message, null, new HtmlTagHandler()));
			/*
			 * Scan to remove the Links exist with toString value stating they are links to boards
			 *   without any indicator in the text that the link is to a Board
			 */
			Linkify.addLinks(message_fmt, Linkify.ALL);
			URLSpan[] spans_m = message_fmt.getSpans(0, message_fmt.length(), URLSpan.class);
			Pattern ptn = Pattern.compile("gamefaqs.com/boards/[0-9]+-.*?/?([0-9]+)?");
			// Walks the spans from last to first while removing each one whose URL matches the
			// board pattern.
			for (int i = spans_m.length -1; i >= 0; i--) {
				URLSpan span = spans_m[i];

				Matcher m = ptn.matcher( span.getURL() );
				if ( m.find() ) {
					message_fmt.removeSpan(span);
				}
				
			}
			
			// rewrite board links to the app's own gameflux:// scheme
			Matcher m = Pattern.compile("((https?://)?(www\\.|m\\.))?gamefaqs.com/boards/([0-9]+)-([^/|\\s]+)/?(([0-9]+)(#[0-9]+)?)?").matcher( message_fmt );
			while( m.find() ) {
				if (m.group(4) == null || m.group(5) == null) {
					continue;
				}
				String urlstr = "gameflux://gamefaqs.com/boards/"+m.group(4)+"-"+m.group(5);
				if (m.group(7) != null) {
					urlstr += "/"+m.group(7);
				}	
				if (m.group(8) != null) {
					urlstr += m.group(8);
				}
				Timber.d("URL: '"+urlstr+"'");
				URLSpan url = new URLSpan(urlstr);  
				 message_fmt.setSpan(url, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			}
		}
		return message_fmt;
	}

	public void setTimestamp(String postStr, TimeZone timeZone, String timeFmtStr) {
		// default display format
		if ( timeFmtStr == null ) {
			timeFmtStr = "M/d h:mma";
		}
		// Joins the first space before AM or PM before parsing, so "1:05 PM" becomes "1:05PM".
		postStr = postStr.replaceFirst("\\s([A|P]M)", "$1");
		try {
			// The time is read in the given zone, kept as epoch seconds and shown in the device's
			// default zone with the pattern, which defaults to month/day and 12-hour time.
			ZonedDateTime zondate = GfSettingsHelper.parsePostDateTimeStamp(postStr, timeZone.toZoneId());
			timestamp_epoch = zondate.toEpochSecond();
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern(timeFmtStr);
			timestamp_fmt = zondate.withZoneSameInstant(ZoneId.systemDefault()).format(fmt);
		}catch (Exception ex) {
			Timber.d("fail to parse postStr ("+postStr+") with this format '"+timeFmtStr+"'; exception:"+ex.toString());
			// On any failure, including a bad pattern or a null zone, the epoch becomes 0 and the
			// raw string is shown.
			timestamp_epoch = 0;
			timestamp_fmt = postStr;
		}
	}

	public long getTimestampEpoch() {
		return timestamp_epoch;
	}

	/**
	 * The order must match writeToParcel. message_fmt is not parceled, so it is cleared here and
	 * rebuilt on the next getHtmlMessage call.
	 */
	private void readFromParcel(Parcel in) {
		postId = in.readString();
		author = in.readString();
		message_fmt = null;
		message = in.readString();
		postNum = in.readInt();
		topicCreator = in.readInt() > 0;
		timestamp_epoch = in.readLong();
		timestamp_fmt = in.readString();
		editable = in.readInt() > 0;
		deleteable = in.readInt() > 0;
		closeable = in.readInt() > 0;
		edited = in.readInt() > 0;
		userTag = in.readString();
		moderator = in.readInt() > 0;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(postId);
		dest.writeString(author);
		dest.writeString(message);
		dest.writeInt(postNum);
		// Booleans travel as 1 or 0 and are read back with > 0.
		dest.writeInt( this.topicCreator ? 1 : 0 );		
		dest.writeLong(timestamp_epoch);
		dest.writeString(timestamp_fmt);
		dest.writeInt( this.editable ? 1 : 0 );
		dest.writeInt( this.deleteable ? 1 : 0 );
		dest.writeInt( this.closeable ? 1 : 0 );
		dest.writeInt( this.edited ? 1 : 0 );
		dest.writeString(userTag);
		dest.writeInt( this.moderator ? 1 : 0 );
	}

	public static final Parcelable.Creator<PostItem> CREATOR = new Parcelable.Creator<PostItem>() {
		public PostItem createFromParcel(Parcel in) {
			return new PostItem (in);
		}
		
		public PostItem[] newArray(int size) {
			return new PostItem[size];
		}
	};

}
