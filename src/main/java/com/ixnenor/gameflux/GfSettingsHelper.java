/*
 * Parses a settings page's HTML and post timestamps into Java time values. isolateTimezone cuts
 * out the tz select element, and listTimezones then scans it option by option. listTimezones and
 * getSelectedTimezone both pass each option label through normalizeTimezone, which turns known
 * friendly labels into zone IDs. parsePostDateTimeStamp picks one of three shared formatters by
 * matching the string's shape and parses in the given zone, or the Los Angeles default. It moves
 * yearless results that land in the future back one year.
 */
package com.ixnenor.gameflux;

import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GfSettingsHelper {
    /**
     * Fallback zone that parsePostDateTimeStamp uses when the caller passes no zone.
     */
    public static final String TIMEZONE_DEFAULT = "America/Los_Angeles";
    public static final ZoneId ZONE_DEFAULT = ZoneId.of(TIMEZONE_DEFAULT);

    /**
     * Maps option labels shown on the settings page to region IDs; it is wrapped unmodifiable, so
     * it cannot change after the class loads.
     */
    private static final Map<String, String> timezoneTranslationMap;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("Pacific Time (US)", "America/Los_Angeles");
        map.put("Mountain Time (US)", "America/Denver");
        map.put("Mountain Time w/o DST (US - Arizona)", "America/Phoenix");
        map.put("Central Time (US)", "America/Chicago");
        map.put("Eastern Time (US)", "America/New_York");
        map.put("Western European Time (UK)", "Europe/Lisbon");
        map.put("Central European Time (EU)", "Europe/Paris");
        timezoneTranslationMap = Collections.unmodifiableMap(map);
    }

    /**
     * Two-digit years resolve against base 1970 into 1970–2069, so "24" becomes 2024 and "70"
     * becomes 1970; four-digit years are taken as written. The pattern has no time, so the hour,
     * minute, second and AM/PM defaults put the result at midnight.
     */
    public static final DateTimeFormatter FORMAT_DATE = new DateTimeFormatterBuilder()
            .appendPattern("M/d/").appendValueReduced(ChronoField.YEAR, 2, 4, 1970)
            .parseDefaulting(ChronoField.YEAR, Year.now().getValue())
            .parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.AMPM_OF_DAY, 0)
            .toFormatter();

    /**
     * The pattern has no year, so the default from Year.now() applies; that default is read once
     * when the class loads, not on each parse. "12/19 8:08AM" gives 08:08 with seconds defaulted
     * to zero.
     */
    public static final DateTimeFormatter FORMAT_PARTIAL_DATETIME = new DateTimeFormatterBuilder()
            .appendPattern("M/d h:ma")
            .parseDefaulting(ChronoField.YEAR, Year.now().getValue())
            .parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.AMPM_OF_DAY, 0)
            .toFormatter();

    /**
     * Same year handling as FORMAT_DATE, followed by a time with seconds such as "3/18/24
     * 12:20:05AM".
     */
    public static final DateTimeFormatter FORMAT_FULL_DATETIME = new DateTimeFormatterBuilder()
            .appendPattern("M/d/").appendValueReduced(ChronoField.YEAR, 2, 4, 1970).appendPattern(" h:m:sa")
            .parseDefaulting(ChronoField.YEAR, Year.now().getValue())
            .parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.AMPM_OF_DAY, 0)
            .toFormatter();

    /**
     * Returns the text from the tz select's name attribute up to, but not including, its closing
     * tag, or an empty string when the page has no such attribute.
     */
    public static String isolateTimezone(final String html_content) {
        String timezones_isolated = "";

        int start_tz = html_content.indexOf("name=\"tz\"");
        if (start_tz != -1) {
            int end_tz = html_content.indexOf("</select>", start_tz);
            timezones_isolated = html_content.substring(start_tz, end_tz);
        }

        return timezones_isolated;
    }

    /**
     * Searches the whole page, not just the isolated select, and returns the normalized label of
     * the first option that carries both a numeric value and "selected"; returns null when none
     * matches.
     */
    public static String getSelectedTimezone(final String settings_html) {
        Pattern patt_tz_selected = Pattern.compile("<option.*?value=\"(\\d+)\".*?selected.*?>(.*?)</option>");
        Matcher matcher_tz_selected = patt_tz_selected.matcher(settings_html);
        if (matcher_tz_selected.find() && matcher_tz_selected.group(1) != null && matcher_tz_selected.group(2) != null) {
            return normalizeTimezone(matcher_tz_selected.group(2));
        } else {
            return null;
        }
    }

    public static List<TimeZone> listTimezones(final String settings_html) {
        List<TimeZone> timezones = new ArrayList<>();
        // Known IDs are listed once per call, so each option label can be checked before a
        // TimeZone is built.
        List<String> allTimezoneIds = Arrays.asList(TimeZone.getAvailableIDs());

        String timezones_isolated = isolateTimezone(settings_html);
        if (!timezones_isolated.isEmpty()) {
            Pattern patt = Pattern.compile("<option.*?value=\"(\\d+)\".*?>(.+?)</option>");

            Matcher matcher_tz = patt.matcher(timezones_isolated);
            while (matcher_tz.find()) {
                // Labels are normalized first, so "Eastern Time (US)" is checked as
                // "America/New_York", while an unmapped label such as a raw ID passes through
                // unchanged.
                String zone = normalizeTimezone(matcher_tz.group(2));

                try {
                    // Labels that are not known IDs are logged and skipped, so the returned list
                    // keeps page order but may be shorter than the option count; it is empty when
                    // no tz select exists.
                    if (allTimezoneIds.contains(zone)) {
                        TimeZone timezone = TimeZone.getTimeZone(zone);
                        System.out.println(String.format("Timezone parsed: %s, created tz: %s", zone, timezone.getDisplayName()));
                        timezones.add(timezone);
                    } else {
                        System.out.println("Timezone does not exist: " + zone);
                    }
                } catch (Exception e) {
                    System.err.println("Could not parse timezone: " + zone);
                }
            }
        }

        return timezones;
    }

    /**
     * Uses an exact-match lookup, so any label not in the map, even one that differs only in
     * spacing or case, is returned as given.
     */
    public static String normalizeTimezone(final String timezone) {
        if (timezoneTranslationMap.containsKey(timezone)) return timezoneTranslationMap.get(timezone);
        return timezone;
    }

    public static ZonedDateTime parsePostDateTimeStamp(final String dateString, ZoneId zone) {
        if (zone == null) zone = ZONE_DEFAULT;

        boolean current_year = false;
        DateTimeFormatter format = null;
        // A non-breaking space before AM/PM is deleted; any other becomes a space, since Java's \s
        // does not match it.
        String trimmedDate = dateString.replaceAll("\u00a0(?=[AP]M)", "").replace("\u00a0", " ");

        // Dates have the following formats, which must be detected to allow for parsing into a ZonedDateTime
        // Where a datetime property may be missing, the formatters fill it in with defaults
        // 7/20/24
        // 3/18/24 12:20:05AM
        // 12/27 10:32PM
        // 12/19 8:08AM

        if (trimmedDate.matches("^\\d+\\/\\d+\\/\\d+$")) {
            // current_year marks strings that carry their own year, which exempts them from the
            // one-year rollback after parsing.
            format = FORMAT_DATE.withZone(zone);
            current_year = true;
        }

        if (format == null && trimmedDate.matches("^\\d+\\/\\d+\\s\\d+:\\d+[P|A]M$")) {
            format = FORMAT_PARTIAL_DATETIME.withZone(zone);
        }

        if (format == null && trimmedDate.matches("^\\d+\\/\\d+\\/\\d+\\s\\d+:\\d+:\\d+[P|A]M$")) {
            format = FORMAT_FULL_DATETIME.withZone(zone);
            current_year = true;
        }

        // Strings matching none of the three shapes, such as a time with seconds but no year, are
        // rejected here.
        if (format == null) throw new DateTimeParseException("Unknown date shape", trimmedDate, 0);
        // The string resolves in the given zone, and the yearless shape takes its year from the
        // formatter default. For example, parsed in early January, "12/27 10:32PM" lands in the
        // coming December, so the check below moves it back one year.
        ZonedDateTime date = ZonedDateTime.parse(trimmedDate, format);

        // without a year the current year is assumed, so a date lying in the future
        // belongs to the previous year
        if (!current_year && date.isAfter(ZonedDateTime.now())) date = date.plusYears(-1);

        return date;
    }
}
