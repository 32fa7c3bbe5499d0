/*
 * Pulls the first capture group of LoginHelper's key pattern out of page markup, or returns null
 * when nothing matches.
 */
package com.ixnenor.gameflux;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostHelper {

	public PostHelper() {}

	public static String parseKey(String markup) {
		Pattern p = Pattern.compile(LoginHelper.PATTERN_KEY);
		Matcher m = p.matcher(markup);
		if (m.find()) {
			return m.group(1);
		}
		return null;
    }


}
