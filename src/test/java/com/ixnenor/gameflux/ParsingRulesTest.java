/*
 * Checks how post date stamps and the board index page are read, with every time in one fixed
 * zone.
 */
package com.ixnenor.gameflux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnenor.gameflux.parser.HomeBoard;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Date stamps and the board index page, read as the site writes them. */
public class ParsingRulesTest {
    /**
     * A fixed zone keeps the expected values independent of the machine's own zone.
     */
    private static final ZoneId ZONE = ZoneId.of("America/Los_Angeles");

    @Test
    public void twoDigitYearsAreThisCentury() {
        // A two-digit year 24 reads as 2024, and 12 AM maps to hour 0.
        assertEquals(ZonedDateTime.of(2024, 7, 20, 0, 0, 0, 0, ZONE), GfSettingsHelper.parsePostDateTimeStamp("7/20/24", ZONE));
        assertEquals(ZonedDateTime.of(2024, 3, 18, 0, 20, 5, 0, ZONE),
                GfSettingsHelper.parsePostDateTimeStamp("3/18/24 12:20:05AM", ZONE));
        assertEquals(2024, GfSettingsHelper.parsePostDateTimeStamp("7/20/2024", ZONE).getYear());
    }

    @Test
    public void nonBreakingSpacesSeparateDateAndTimeButNotTheMeridiem() {
        // A non-breaking space between date and time is accepted, and 12:20 PM stays at hour 12.
        assertEquals(ZonedDateTime.of(2024, 3, 18, 12, 20, 5, 0, ZONE),
                GfSettingsHelper.parsePostDateTimeStamp("3/18/2024\u00a012:20:05\u00a0PM", ZONE));
    }

    @Test
    public void aBoardIndexWithoutGroupsIsNotValid() {
        // parse returns false both for empty content and for a page whose only group title is the
        // discover section.
        HomeBoard page = new HomeBoard(ZONE);
        assertFalse(page.parse("<html><body><div id=\"content\"></div></body></html>"));
        assertFalse(page.parse("<html><body><div id=\"content\"><div><div><div><div><h2 class=\"title\">"
                + HomeBoard.TITLE_DISCOVER + "</h2></div></div></div></div></div></body></html>"));
    }
}
