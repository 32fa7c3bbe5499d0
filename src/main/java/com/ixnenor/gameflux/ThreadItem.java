/*
 * Models one forum thread entry. The URL constructor reads the thread and board ids from the path
 * segments and starts every other display field as -1 or null until setters fill it. The post
 * count and the last-post and user-post times each keep a raw value next to a prefixed display
 * string. The time setters turn a parsed or epoch time into the device zone. As a Parcelable, the
 * object must be read back by readFromParcel in exactly the order writeToParcel writes it.
 */
package com.ixnenor.gameflux;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class ThreadItem implements ItemModel, Parcelable {
	/** Type of Topic/Thread */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ARCHIVE = 1;
    public static final int TYPE_POLL    = 2;
    public static final int TYPE_CLOSED  = 3;
    public static final int TYPE_STICKY  = 4;

    /** Whether user has read this topic */
    public static final int STATE_UNREAD = 0;
    public static final int STATE_READ = 1;
    public static final int STATE_NEW = 2;

    /** Subscription state for thread */
    public static final int UNKNOWN_WATCHED = -1;
    public static final int UNWATCHED = 0;
    public static final int WATCHED = 1;
    
	public int threadId;
	public int boardId;
	public String boardUrlTitle;
	public String threadTitle;
	public String url;
	public int icon;
	public int readState; // 0:Unread 1:Read 2:New


	// Not preloaded with ThreadItem creation
	public String boardTitle;
	public String author;
	private int postCnt; // Need to parse to int from String
	private String postCnt_fmt; // "M: " prefix
	public boolean fav;
	/**
	 * Holds epoch seconds: -1 until set, and 0 when setLastpost could not parse its input;
	 * userpost_epoch follows the same rules.
	 */
	private long lastpost_epoch;
	public String lastpost_fmt;
    private long userpost_epoch;
    public String userpost_fmt;
	public int newpost; // int value of new posts in topic
	public int watched; // 0:unwatched, 1:watched, -1:not defined

	// Additional Fields
	private int goToPostNum = -1;

	// Parcelable Creator
	public static final Parcelable.Creator<ThreadItem> CREATOR = new Parcelable.Creator<ThreadItem>() {
		@Override
		public ThreadItem createFromParcel(Parcel in) {
			return new ThreadItem(in);
		}

		@Override
		public ThreadItem[] newArray(int size) {
			return new ThreadItem[size];
		}
	};

	public ThreadItem(Parcel in) {
		/*
         * Recreate a new ThreadItem from the Parcel
         * NOTE: Must read in the Parcel in the same order as ThreadItem.writeToParcel was called.
         */
		readFromParcel(in);
	}

	// Basic constructor; parses thread and board ids from the url
	public ThreadItem(final String tTitle, final String tUrl) {
		url = tUrl;
		threadTitle = tTitle;
		final StringBuilder sb = new StringBuilder();
		// Segments are read by position after an optional leading slash:
		// "/boards/123-some-board/456789-title" splits with an empty first element, so urlStart is
		// 1, the board segment is "123-some-board" and the thread segment is "456789-title".
		final String[] urlSplit = url.split("/");
		final int urlStart = (urlSplit[0].length() == 0 ? 1 : 0);
		try {
			sb.setLength(0);
			// Only the leading run of digits counts, so "456789-title" yields 456789; a segment
			// with no leading digit makes parseInt throw on empty text, and a missing segment
			// throws an index error, both leaving threadId 0.
			for (final char c : urlSplit[urlStart + 2].toCharArray()) {
				if (Character.isDigit(c)) {
					sb.append(c);
				} else {
					break;
				}
			}
			threadId = Integer.parseInt(sb.toString());
		} catch (Exception ex) {
			threadId = 0;
		}
		try {
			sb.setLength(0);
			boolean pastId = false;
			// Digits before the first non-digit form boardId; that non-digit and everything after
			// it become boardUrlTitle, so "123-some-board" gives 123 and "-some-board".
			for (final char c : urlSplit[urlStart + 1].toCharArray()) {
				if (!pastId && Character.isDigit(c)) {
					sb.append(c);
				} else if (!pastId && !Character.isDigit(c)) {					
					// A segment that starts with a non-digit reaches here with empty text, so
					// parseInt throws and the catch sets boardId 0 and an empty boardUrlTitle.
					boardId = Integer.parseInt(sb.toString());
					sb.setLength(0);
					sb.append(c);
					pastId = true;
				} else if (pastId) {
					sb.append(c);
				}
			}
			boardUrlTitle = sb.toString();
		} catch (Exception ex) {
			boardId = 0;
			boardUrlTitle = "";
		}	

		// Fields that cannot be derived from the URL start as -1 or null until their setters run.
		boardTitle = null;
		author = null;
		postCnt = -1;
		postCnt_fmt = null;
		fav = false;
		lastpost_epoch = -1;
		lastpost_fmt = null;
		newpost = -1;
        userpost_fmt = null;
        userpost_epoch = -1;
		icon = TYPE_DEFAULT;
		readState = STATE_UNREAD;
		watched = UNKNOWN_WATCHED;
	}

	// Get the formatted post count
	public String getPostCntFmt() {
		return postCnt_fmt;
	}

	// Get the int post count
	public int getPostCnt() {
		return postCnt;
	}

	// Set the post count using an integer
	public void setPostCnt(final int count) {
		postCnt = count;
		postCnt_fmt = "M: " + postCnt; // Need to replace with localized string
	}

	// Set post count via String
	public void setPostCnt(final String count) {
		try {
			// A null or non-numeric string makes parseInt throw, which falls back to a count of -1
			// and the text "M: -1".
			setPostCnt(Integer.parseInt(count));
		} catch (Exception ex) {		
			setPostCnt(-1);
		}
	}

	public int getGoToPostNum() {
		return goToPostNum;
	}

	public void setGoToPostNum(int goToPostNum) {
		this.goToPostNum = goToPostNum;
	}

	/**
	 * Trims a date pattern for display: for a post in the current year, every 'y' is removed along
	 * with the slash it leaves, so "M/d/yy h:mma" becomes "M/d h:mma"; for a post more than a year
	 * old, the pattern is cut at its first space, so "M/d/yy h:mma" becomes "M/d/yy".
	 */
	public String formatDisplayStr(final Calendar lastPost, final String format) {
		final StringBuilder sb = new StringBuilder(format);
		final Calendar now = Calendar.getInstance(lastPost.getTimeZone());
		// if lastPost is in current year, remove 'y' from string
		if (now.get(Calendar.YEAR) == lastPost.get(Calendar.YEAR)) {
			int yIndex = sb.indexOf("y");
			while (yIndex != -1) {
				sb.replace(yIndex, yIndex + 1, "");
				yIndex = sb.indexOf("y", yIndex);
			}
			// A pattern that starts with the year leaves a leading slash, as "yyyy/M/d" turning
			// into "/M/d"; otherwise the slash left before the time is removed.
			if (sb.charAt(0) == '/') {
				sb.deleteCharAt(0);
			} else {
				yIndex = sb.indexOf("/ ");
				if (yIndex != -1) {
					sb.deleteCharAt(yIndex);
				}
			}
		}
		// Moving now back one year turns this into an "older than twelve months" test, which is
		// separate from the calendar-year test above.
		now.add(Calendar.YEAR, -1);
		if (lastPost.before(now)) {
			sb.delete(sb.indexOf(" "), sb.length()); // Remove time if more than a year old
		}
		return sb.toString();
	}

	// Set lastpost formatted String
	public void setLastpost(final String dateTime, final TimeZone pDiff, final String pDate) {
		try {
			String format = pDate;
			if (format == null)
				format = "M/d h:mma";

			// The stamp is read in pDiff's zone and turned into an instant, so the stored epoch
			// does not depend on the device zone.
			ZonedDateTime displayZdt = GfSettingsHelper.parsePostDateTimeStamp(dateTime, pDiff.toZoneId());
					
			// Store as epoch seconds
			lastpost_epoch = displayZdt.toEpochSecond() ;

            Timber.d("Got Lastpost Epoch:" + lastpost_epoch);

            DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern(format);
			// The display text uses the device's default zone, not the zone the stamp was parsed
			// in.
			displayZdt = displayZdt.withZoneSameInstant(ZoneId.systemDefault());
			lastpost_fmt = displayZdt.format(formatter);

		} catch (Exception ex) {
            Timber.d("failed parsing and formatting lastpost; exception:" + ex.toString());
			lastpost_epoch = 0;
			lastpost_fmt = dateTime;
		}

		// The prefix is added after the try, so the fallback path, which shows the raw input and
		// stores epoch 0, gets it too.
		lastpost_fmt = "L: " + lastpost_fmt; // Need to replace with localized string
	}
	
	// Get last post epoch
	public long getLastpostEpoch() {
		return lastpost_epoch;
	}
	
	/**
	 * Rebuilds the display text from stored epoch seconds in the device zone, with the same
	 * default pattern as setLastpost when pDate is null.
	 */
	public void setLastpostEpoch(final long lastPostTime, final String pDate) {
		String format = pDate;
		if (format == null)
			format = "M/d h:mma";

		this.lastpost_epoch = lastPostTime;
		ZonedDateTime zdt =
				ZonedDateTime.ofInstant(Instant.ofEpochSecond(lastPostTime), ZoneId.systemDefault());
		lastpost_fmt = "L: " + zdt.format(DateTimeFormatter.ofPattern(format));
	}

	// Set userpost formatted String
    public void setUserpost(final String dateTime, final TimeZone pDiff, final String pDate) {
        // Mirrors setLastpost for the user's own post time, with a "U: " prefix and the same
        // fallback of epoch 0 and raw text.
        try {
            String format = pDate;
            if (format == null)
                format = "M/d h:mma";

            ZonedDateTime displayZdt = GfSettingsHelper.parsePostDateTimeStamp(dateTime, pDiff.toZoneId());

            // Store as epoch seconds
            userpost_epoch = displayZdt.toEpochSecond() ;

            Timber.d("Got Userpost Epoch:" + userpost_epoch);

            DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern(format);
            displayZdt = displayZdt.withZoneSameInstant(ZoneId.systemDefault());
            userpost_fmt = displayZdt.format(formatter);

        } catch (Exception ex) {
            Timber.d("failed parsing and formatting userpost; exception:" + ex.toString());
            userpost_epoch = 0;
            userpost_fmt = dateTime;
        }

        userpost_fmt = "U: " + userpost_fmt; // Need to replace with localized string
    }

    // Get user post epoch
    public long getUserpostEpoch() {
        return userpost_epoch;
    }

    public void setUserpostEpoch(final long userPostTime, final String pDate) {
        String format = pDate;
        if (format == null)
            format = "M/d h:mma";

        this.userpost_epoch = userPostTime;
        ZonedDateTime zdt =
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(userPostTime), ZoneId.systemDefault());
        userpost_fmt = "U: " + zdt.format(DateTimeFormatter.ofPattern(format));
    }

	/**
	 * Must read in exactly the writeToParcel order and types.
	 */
	private void readFromParcel(final Parcel in) {
		// Any new field needs a matching write at the same position in writeToParcel; otherwise
		// every later read picks up the wrong value.
		threadId = in.readInt();
		boardId = in.readInt();
		boardUrlTitle = in.readString();
		threadTitle = in.readString();
		url = in.readString();
		icon = in.readInt();
		readState = in.readInt();
		boardTitle = in.readString();
		author = in.readString();
		postCnt = in.readInt();
		postCnt_fmt = in.readString();
		lastpost_epoch = in.readLong();
		lastpost_fmt = in.readString();
        userpost_epoch = in.readLong();
        userpost_fmt = in.readString();
		// The boolean travels as an int, 1 for true and 0 for false.
		fav = (in.readInt() > 0);
		newpost = in.readInt();
		goToPostNum = in.readInt();
		watched = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(threadId);
		dest.writeInt(boardId);
		dest.writeString(boardUrlTitle);
		dest.writeString(threadTitle);
		dest.writeString(url);
		dest.writeInt(icon);
		dest.writeInt(readState);
		dest.writeString(boardTitle);
		dest.writeString(author);
		dest.writeInt(postCnt);
		dest.writeString(postCnt_fmt);
		dest.writeLong(lastpost_epoch);
		dest.writeString(lastpost_fmt);
        dest.writeLong(userpost_epoch);
        dest.writeString(userpost_fmt);
		dest.writeInt(fav ? 1 : 0);
		dest.writeInt(newpost);
		dest.writeInt(goToPostNum);
		dest.writeInt(watched);
	}
}
