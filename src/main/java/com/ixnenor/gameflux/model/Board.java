/*
 * Models one message board row, filled by the element constructor from a jsoup table row: title
 * and href from the first link, an id cut from that href, the description, topic and message
 * counts, and the last post time. The title-only constructor leaves every other field at its
 * default, and the favorite flag is the only value a setter can change.
 */
package com.ixnenor.gameflux.model;

import com.ixnenor.gameflux.GfSettingsHelper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Board {
    protected String title;
    protected String subTitle;
    protected String subGroupName = "";
    protected String urlPath = "";
    protected long id = 0;
    protected int topicsCount = 0;
    protected int messagesCount = 0;
    protected ZonedDateTime lastPostDateTime = null;
    protected boolean favorite = false;

    public Board(String title) {
        this.title = title;
    }

    public Board(Element e, String subGroupName) {
        this(e, subGroupName, GfSettingsHelper.ZONE_DEFAULT);
    }

    public Board(Element e, String subGroupName, ZoneId zoneId) {
        this.subGroupName = subGroupName;
        // Throws if the row has no anchor; the first one gives both the title and the path.
        Element titleLink = e.getElementsByTag("a").get(0);
        title = titleLink.text();
        urlPath = titleLink.attr("href");

        // The first slash followed by digits wins: /boards/927-name gives 927, and without a match
        // id stays 0.
        Pattern p = Pattern.compile("\\/([\\d]+)");
        Matcher m = p.matcher(urlPath);
        if (m.find()) {
            id = Long.parseLong(m.group(1));
        }
        subTitle = e.getElementsByAttributeValueContaining("class", "boarddesc").text();
        Elements cnt = e.getElementsByClass("count");
        // Counts come from title attributes, not visible text: the first count cell is topics, the
        // second messages; non-numbers throw.
        topicsCount = Integer.parseInt(cnt.get(0).getElementsByAttribute("title").attr("title"));
        messagesCount = Integer.parseInt(cnt.get(1).getElementsByAttribute("title").attr("title"));

        Elements lastPost = e.getElementsByClass("lastpost");
        Elements lastPostDateEl = lastPost.get(0).getElementsByAttribute("title");
        // Prefers a title timestamp, else the cell's visible text.
        if (lastPostDateEl.size() > 0) {
            lastPostDateTime = GfSettingsHelper.parsePostDateTimeStamp(lastPostDateEl.attr("title"), zoneId);
        } else {
            lastPostDateTime = GfSettingsHelper.parsePostDateTimeStamp(lastPost.text(), zoneId);
        }
    }

    public String getTitle() { return title; }

    public String getSubTitle(){ return subTitle; }

    public long getId() { return id; }

    public String getSubGroupName() { return subGroupName; }

    public int getTopicCount() { return topicsCount; }

    public int getMessageCount() { return messagesCount; }

    public ZonedDateTime getLastPostDateTime() { return lastPostDateTime; }

    public String getUrlPath(){ return urlPath; }

    public void setFavorite(boolean isFav) { favorite = isFav; }

    public boolean isFavorite() { return favorite; }
}
