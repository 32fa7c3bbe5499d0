/*
 * Models one message entry: a numeric id read from the "message" query parameter of its relative
 * URL, plus last-post and last-seen times, each kept as epoch seconds and as display text.
 * setLastpost and setSeenpost parse timestamp text in a given zone and reformat it for the device,
 * falling back to the raw text with epoch 0 when anything fails. The epoch setters rebuild the
 * text from stored seconds. formatDisplayStr trims a display pattern by the date's age for both
 * seen-post paths.
 */
package com.ixnenor.gameflux;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class MessageItem implements ItemModel {

    public int messageId;
    public String messageTitle;

    public String url;

    public String type;
    public String author;
    public String lastpost_fmt;
    /**
     * Seconds since the epoch; -1 until set, 0 after setLastpost fails to parse.
     */
    private long lastpost_epoch;
    public int status;
    /**
     * Seconds since the epoch; -1 when unset, including after setSeenpostEpoch gets zero or less,
     * and 0 after setSeenpost fails to parse.
     */
    private long seenpost_epoch;

    public String seenpost_fmt;
    public String message;

    public static final int STATUS_READ = 0;
    public static final int STATUS_UNREAD = 1;

    public MessageItem(String messageTitle, String url) {
        this.url = url;
        this.messageTitle = messageTitle;
        messageId = -1;
        try {
            // The relative URL is joined to a fixed origin so HttpUrl can read its query; a path
            // ending in ?message=42 yields 42, while an unparsable URL or a missing parameter
            // throws and is caught below.
            HttpUrl gfUrl = HttpUrl.parse("https://gamefaqs.gamespot.com" + url);
            messageId = Integer.parseInt(gfUrl.queryParameter("message"));
        } catch (Exception e) {
            Timber.e(e, "Error trying to create message: %s, url: %s", messageTitle, url);
            messageId = -1;
        }
        Timber.d("Created messageId: " + messageId);


        lastpost_epoch = -1;
        lastpost_fmt = "";
        this.type = "";
        status = STATUS_READ;
        seenpost_epoch = -1;
        this.seenpost_fmt = "";
        this.message = "";
    }

    /**
     * Returns a trimmed copy of displayFormat: within the current year, judged in the date's zone,
     * every 'y' goes along with the slash it leaves behind, so "M/d/yy h:mma" becomes "M/d h:mma"
     * and "yy/M/d" becomes "M/d".
     */
    public String formatDisplayStr(Calendar date, String displayFormat) {
        StringBuilder dateFormat = new StringBuilder(displayFormat);
        Calendar now = Calendar.getInstance(date.getTimeZone());
        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            for (int j = dateFormat.indexOf("y"); j != -1; j = dateFormat.indexOf("y", j))
                dateFormat.replace(j, j + 1, "");
            if (dateFormat.charAt(0) == '/')
                dateFormat.deleteCharAt(0);
            else {
                int k = dateFormat.indexOf("/ ");
                if (k != -1)
                    dateFormat.deleteCharAt(k);
            }
        }
        // older than a year: keep only the part before the first space
        now.add(Calendar.YEAR, -1);
        // now has been moved back one year, so only dates older than that lose their time part,
        // turning "M/d h:mma" into "M/d".
        if (date.before(now) && dateFormat.indexOf(" ") != -1) {
            dateFormat.delete(dateFormat.indexOf(" "), dateFormat.length());
        }
        return dateFormat.toString();
    }

    /**
     * A null display format falls back to a month/day time pattern; a parse failure, a null zone
     * or a bad pattern stores epoch 0 and keeps the raw text for display.
     */
    public void setLastpost(String lastpost_fmt, TimeZone timeZone, String displayFormat) {
        try {
            if (displayFormat == null) {
                displayFormat = "M/d h:mma";
            }
            ZonedDateTime lastpostzdt = GfSettingsHelper.parsePostDateTimeStamp(lastpost_fmt, timeZone.toZoneId());
            lastpost_epoch = lastpostzdt.toEpochSecond();
            Timber.d("Got Lastpost Epoch:" + lastpost_epoch);

            DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern(displayFormat);
            // Parsed in the given zone but shown in the device's default zone.
            this.lastpost_fmt = lastpostzdt.withZoneSameInstant(ZoneId.systemDefault()).format(dtFormat);
        } catch (Exception fe) {
            Timber.d("failed parsing and formatting lastpost; exception:" + fe.toString());
            lastpost_epoch = 0;
            this.lastpost_fmt = lastpost_fmt;
        }
    }
    public long getLastpostEpoch() {
        return lastpost_epoch;
    }

    public void setLastpostEpoch(long epoch, String displayFormat) {
        if (displayFormat == null) {
            displayFormat = "M/d h:mma";
        }

        lastpost_epoch = epoch;

        ZonedDateTime zdt
                = ZonedDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.systemDefault());

        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern(displayFormat);
        lastpost_fmt = zdt.format(dtFormat);
    }

    /**
     * timeDiff is an offset such as "-0500" used twice: appended to the text for the Z pattern
     * letter, and as a GMT zone ID for both calendars, so the parse and the year check share one
     * offset.
     */
    public void setSeenpost(String seenpost_fmt, String timeDiff, String displayFormat) {
        if (displayFormat == null) {
            displayFormat = "";
        }
        String dateRes = "MM/dd/yyyy";
        // A colon means the text carries a time, so the pattern gains hours, minutes, seconds and
        // AM/PM.
        if(seenpost_fmt.indexOf(":") != -1){
            dateRes += " hh:mm:ssaa";
        }
        //add timezone
        dateRes += " Z";

        Timber.d("formatting seenpost with: '" + dateRes + "'");
        SimpleDateFormat dataFormat = new SimpleDateFormat(dateRes, Locale.US);

        Calendar todaycal = Calendar.getInstance(TimeZone.getTimeZone( "GMT" + timeDiff));
        int curyear = todaycal.get(Calendar.YEAR);

        Calendar tempcal = Calendar.getInstance(TimeZone.getTimeZone( "GMT" + timeDiff));
        try {
            tempcal.setTime(dataFormat.parse(seenpost_fmt + " " + timeDiff));
            // A two-digit year, read literally as a year under 100, is replaced by the current
            // year, and a result in the future is moved back one year.
            if (tempcal.get(Calendar.YEAR) < 100) {
                tempcal.set(Calendar.YEAR, curyear);
                if (tempcal.after(todaycal)) {
                    tempcal.add(Calendar.YEAR, -1);
                }
            }
            seenpost_epoch = tempcal.getTimeInMillis() / 1000;

            // A null or empty display format keeps the text exactly as received.
            if (displayFormat.contentEquals("")) {
                this.seenpost_fmt = seenpost_fmt;
            } else {
                // The pattern is trimmed by age first; formatting uses the device's default zone,
                // and format takes the millisecond value as a Number.
                SimpleDateFormat newFormat = new SimpleDateFormat(formatDisplayStr(tempcal, displayFormat), Locale.US);
                this.seenpost_fmt = newFormat.format(seenpost_epoch * 1000);
            }
        } catch (Exception fe) {
            Timber.d("failed parsing and formatting seenpost; exception:" + fe.toString());
            seenpost_epoch = 0;
            this.seenpost_fmt = seenpost_fmt;
        }
    }


    public long getSeenpostEpoch() {
        return seenpost_epoch;
    }

    public void setSeenpostEpoch(long epoch, String displayFormat) {
        if (epoch <= 0) {
            seenpost_epoch = -1;
            seenpost_fmt = "";
            return;
        }
        seenpost_epoch = epoch;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch * 1000);
        SimpleDateFormat newFormat = new SimpleDateFormat(formatDisplayStr(c, displayFormat), Locale.US);
        this.seenpost_fmt = newFormat.format(c.getTime());
    }
}
