/*
 * Pulls two values out of HTML text with regular expressions: the value of an input named "key",
 * and the number in the "User Level" table row.
 */
package com.ixnenor.gameflux;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginHelper {
    public static final String PATTERN_KEY = "<input.*?name=\"key\".*?value=\"(.+?)\".*?>";
    public static final String PATTERN_GF_LEVEL = "<tr>.*?<td>.*?(User Level).*?<\\/td>.*?<td>.*?([\\d]+).*?<\\/tr>";
    
    /**
     * Returns null when no match is found; without DOTALL the whole tag must sit on one line.
     */
    public static String parseKey( String htmlResult ){
		Matcher keyParser = Pattern.compile( PATTERN_KEY ).matcher( htmlResult );
		String key = null;
		
		if( keyParser.find() ){
			key = keyParser.group(1);
		}
		
		return key;
    }
    
    /**
     * For "<tr><td>User Level</td><td>42</td></tr>" this returns 42; -1 means no such row or a
     * number outside int range.
     */
    public static int parseGfLevel( String htmlResult ){
		Matcher gfLevelParse = Pattern.compile( PATTERN_GF_LEVEL, Pattern.DOTALL|Pattern.MULTILINE ).matcher( htmlResult );
		int gfLevel = -1;

		if( gfLevelParse.find() ){
			String lvl = gfLevelParse.group(2);
			try { gfLevel = Integer.valueOf( lvl ); } catch( Exception e ){ gfLevel = -1; }
		}
		
		return gfLevel;
    }
}
