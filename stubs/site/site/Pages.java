// Part of the gamefaqs.gamespot.com replacement (stubs/site): renders each page from the State in
// the shapes that the app's parsers read.
package site;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Pages {
    /** The time zones that the settings page offers, by label. */
    public static final Map<String, String> ZONES = new LinkedHashMap<>();

    static {
        ZONES.put("Pacific Time (US)", "America/Los_Angeles");
        ZONES.put("Mountain Time (US)", "America/Denver");
        ZONES.put("Mountain Time w/o DST (US - Arizona)", "America/Phoenix");
        ZONES.put("Central Time (US)", "America/Chicago");
        ZONES.put("Eastern Time (US)", "America/New_York");
        ZONES.put("Western European Time (UK)", "Europe/Lisbon");
        ZONES.put("Central European Time (EU)", "Europe/Paris");
    }

    static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ssa", Locale.US);
    static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    static final DateTimeFormatter PM_READ = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ssa", Locale.US);

    final State state;
    final State.User user;

    Pages(State state, State.User user) {
        this.state = state;
        this.user = user;
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    ZoneId zone() {
        return ZoneId.of(user == null ? "America/Los_Angeles" : ZONES.getOrDefault(user.zone, "America/Los_Angeles"));
    }

    String full(Instant t) {
        return FULL.format(t.atZone(zone()));
    }

    String shortDate(Instant t) {
        return SHORT.format(t.atZone(zone()));
    }

    static String page(String body) {
        return "<html><head><title>GameFAQs</title></head><body>\n" + body + "\n</body></html>";
    }

    /** An error page of the site's usual shape: the message in bold inside the body div. */
    static String error(String message) {
        return page("<div class=\"body\"><p><b>" + esc(message) + "</b></p></div>");
    }

    String boardRow(State.Board b) {
        Instant last = state.lastPost(b);
        return "<tr><td><a href=\"" + b.url() + "\">" + esc(b.name) + "</a><div class=\"boarddesc\">" + esc(b.description) + "</div></td>"
                + "<td class=\"count\" title=\"" + b.topics.size() + "\">" + b.topics.size() + "</td>"
                + "<td class=\"count\" title=\"" + state.messageCount(b) + "\">" + state.messageCount(b) + "</td>"
                + "<td class=\"lastpost\">" + (last == null ? "1/1/2000" : full(last)) + "</td></tr>";
    }

    /** GET /boards: the form key and the board index, the user's favourites first. */
    String boardIndex(String offlineKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("<form action=\"/user/login\" method=\"post\"><input type=\"hidden\" name=\"key\" value=\"")
                .append(offlineKey).append("\"/></form>\n<div id=\"content\"><div><div><div><div>\n");
        if (user != null && !user.favorites.isEmpty()) {
            sb.append("<h2 class=\"title\">Your Favorite Boards</h2>\n<table class=\"board\">\n");
            for (int id : user.favorites) {
                sb.append(boardRow(state.boards.get(id))).append('\n');
            }
            sb.append("</table>\n");
        }
        for (String group : state.groups) {
            sb.append("<h2 class=\"title\">").append(esc(group)).append("</h2>\n<table class=\"board\">\n");
            String sub = "";
            for (State.Board b : state.boards.values()) {
                if (!b.group.equals(group) || b.parent != 0) {
                    continue;
                }
                if (!b.subgroup.equals(sub)) {
                    sub = b.subgroup;
                    sb.append("<tr class=\"head\"><th colspan=\"4\">").append(esc(sub)).append("</th></tr>\n");
                }
                sb.append(boardRow(b)).append('\n');
            }
            if (group.equals(state.groups.get(state.groups.size() - 1))) {
                sb.append("<tr><td><a href=\"/boards/popular\">Popular Boards and Topics</a><div class=\"boarddesc\">The most active topics</div></td>")
                        .append("<td class=\"count\" title=\"0\">0</td><td class=\"count\" title=\"0\">0</td><td class=\"lastpost\">1/1/2000</td></tr>\n");
            }
            sb.append("</table>\n");
        }
        sb.append("<h2 class=\"title\">Discover More Message Boards</h2>\n</div></div></div></div></div>");
        return page(sb.toString());
    }

    /** GET /user/settings_basic: the user's name, form key, time zone, page sizes and level. */
    String settings() {
        if (user == null) {
            return page("<div class=\"body\"><p>You must be logged in to view this page.</p></div>");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"masthead_user\"><a class=\"welcome\" href=\"/user\">").append(esc(user.name)).append("</a></div>\n");
        sb.append("<form action=\"/user/settings_basic\" method=\"post\">\n");
        sb.append("<input type=\"hidden\" name=\"key\" value=\"").append(user.key).append("\">\n");
        sb.append("<select name=\"tz\">\n");
        int i = 1;
        for (String label : ZONES.keySet()) {
            sb.append("<option value=\"").append(i++).append('"').append(label.equals(user.zone) ? " selected=\"selected\"" : "")
                    .append('>').append(esc(label)).append("</option>\n");
        }
        sb.append("</select>\n");
        sizes(sb, "topp", user.topicsPerPage);
        sizes(sb, "msgp", user.messagesPerPage);
        sb.append("</form>\n<table><tr><td>User Level</td><td>").append(user.level).append("</td></tr></table>");
        return page(sb.toString());
    }

    private static void sizes(StringBuilder sb, String name, int selected) {
        sb.append("<select name=\"").append(name).append("\">\n");
        for (int n = 10; n <= 50; n += 10) {
            sb.append("<option value=\"").append(n).append('"').append(n == selected ? " selected=\"selected\"" : "")
                    .append('>').append(n).append("</option>\n");
        }
        sb.append("</select>\n");
    }

    /** GET /community/NAME/boards: the user's profile table. */
    String profile(State.User who) {
        if (who == null) {
            return page("<div class=\"body\"><p>The user you requested does not exist.</p></div>");
        }
        String[][] rows = {
                {"User Name", who.name}, {"User ID", String.valueOf(who.id)},
                {"Board User Level", who.level + ": " + levelName(who.level) + " Awarded to users who have been active"},
                {"Account Created", shortDate(who.created)}, {"Last Visit", shortDate(who.lastVisit)},
                {"Signature", ""}, {"Karma", String.valueOf(who.level * 2)},
                {"Active Messages Posted", String.valueOf(state.messagesBy(who.name))}};
        StringBuilder sb = new StringBuilder();
        sb.append("<form action=\"/pm/new\"><input type=\"hidden\" name=\"to\" value=\"").append(esc(who.name)).append("\"></form>\n");
        sb.append("<div class=\"name\">").append(esc(who.name)).append("</div>\n<table>\n");
        for (String[] row : rows) {
            sb.append("<tr><td>").append(row[0]).append("</td><td>").append(esc(row[1])).append("</td></tr>\n");
        }
        sb.append("</table>");
        return page(sb.toString());
    }

    static String levelName(int level) {
        return level >= 30 ? "Veteran" : level >= 20 ? "Regular" : level >= 15 ? "Member" : "Newbie";
    }
}
