/*
 * Parses home page HTML into board groups, pairing each group heading with the board table at the
 * same index. A trailing Discover heading is dropped first, a leading Not Authorized heading makes
 * parse return false, and unequal counts throw. The result list and valid flag live on the
 * instance and are read later through the getters.
 */
package com.ixnenor.gameflux.parser;

import com.ixnenor.gameflux.GfSettingsHelper;
import com.ixnenor.gameflux.model.BoardGroup;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.InputMismatchException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HomeBoard {
    public static final String TITLE_NOT_AUTHORIZED = "Not Authorized";
    public static final String TITLE_DISCOVER = "Discover More Message Boards";
    private static final String EXCEPTION_MISMATCH = "Number of titles (%d) do not match number of wrappers (%d)";

    public static final String SELECTOR_BOARD_GROUP_TITLE = "#content > div > div > div > div > h2.title";
    public static final String SELECTOR_BOARD_GROUP_WRAPPER = "#content > div > div > div > div > table.board";

    protected boolean valid = false;
    protected ArrayList<BoardGroup> boardGroups;
    protected ZoneId zoneId;

    public HomeBoard() {
        this(GfSettingsHelper.ZONE_DEFAULT);
    }

    public HomeBoard(ZoneId zoneId) {
        boardGroups = new ArrayList<BoardGroup>();
        this.zoneId = zoneId;
    }

    public boolean parse(String homeResponse) throws InputMismatchException {
        Document doc = Jsoup.parse(homeResponse);

        Elements titles = doc.select(SELECTOR_BOARD_GROUP_TITLE);
        Elements wrappers = doc.select(SELECTOR_BOARD_GROUP_WRAPPER);

        boolean last_is_discover = !titles.isEmpty() && titles.last().text().equals(TITLE_DISCOVER);

        // Dropping it before the count check lets, for example, four headings with Discover last
        // and three tables pass as three pairs.
        if(last_is_discover) { titles.remove(titles.size() - 1); }

        boolean first_is_na = !titles.isEmpty() && titles.first().text().equals(TITLE_NOT_AUTHORIZED);

        if(first_is_na) {
            // Returns before clearing, so groups from an earlier parse stay in the list while
            // valid reads false.
            valid = false;
            return false;
        } else if(titles.size() != wrappers.size()) {
            // Also thrown before clearing, leaving the previous groups and valid flag unchanged.
            throw new InputMismatchException(String.format(EXCEPTION_MISMATCH, titles.size(), wrappers.size()));
        }

        boardGroups.clear();
        for(int i = 0; i < titles.size(); i++) {
            BoardGroup bg = new BoardGroup(titles.get(i).text(), wrappers.get(i), zoneId);
            boardGroups.add(bg);
        }
        valid = boardGroups.size() > 0;
        return valid;
    }

    public boolean isValid() {
        return valid;
    }

    public ArrayList<BoardGroup> getBoardGroups() {
        return boardGroups;
    }
}
