package com.ixnenor.gameflux.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceParser {

    /**
     * For each occurrence of needle, takes the text from the last open before it to the end of the
     * first close after it and tries regex on that slice. Returns a fresh, unsearched Matcher on
     * the first slice that matches, or null when none does.
     */
    public static Matcher findMatchingText(String source, String open, String needle, String close, String regex) {
        Pattern pattern = Pattern.compile(regex);
        int index = source.indexOf(needle);
        while (index != -1) {
            int start = source.lastIndexOf(open, index);
            int end = source.indexOf(close, index + needle.length());
            if (start != -1 && end != -1) {
                String slice = source.substring(start, end + close.length());
                if (pattern.matcher(slice).find()) {
                    return pattern.matcher(slice);
                }
            }
            index = source.indexOf(needle, index + 1);
        }
        return null;
    }
}
