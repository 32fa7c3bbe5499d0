/*
 * Turns a board table into a titled list of boards by walking its rows in order. Heading rows are
 * not boards: their text becomes the sub-group name handed to every following board row until the
 * next heading, and that name starts empty.
 */
package com.ixnenor.gameflux.model;

import com.ixnenor.gameflux.GfSettingsHelper;

import java.time.ZoneId;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BoardGroup {
    final public static String SELECTOR_BOARDS = "table.board > tbody > tr";

    protected String title;
    protected ArrayList<Board> boards;

    public BoardGroup(String title, Element wrapper) {
        this(title, wrapper, GfSettingsHelper.ZONE_DEFAULT);
    }

    public BoardGroup(String title, Element wrapper, ZoneId zoneId) {
        boards = new ArrayList<Board>();
        this.title = title;
        Elements boardRows = wrapper.select(SELECTOR_BOARDS);
        String subGroupName = "";
        Board b;
        for (Element row : boardRows) {
            // Matches only when the class attribute is exactly head, not when head is one of
            // several classes.
            if (row.attr("class").contentEquals("head")) {
                subGroupName = row.text();
                continue;
            }

            b = new Board(row, subGroupName, zoneId);
            boards.add(b);
        }
    }

    public ArrayList<Board> getBoards() {
        return boards;
    }

    public String getTitle() { return this.title; }
}
