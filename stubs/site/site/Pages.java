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
        return "<tr><td><a href=\"" + b.url() + "\">" + esc(b.name) + "</a><div class=\"boarddesc\">" + esc(b.description) + "</div></td>"
                + "<td class=\"count\" title=\"" + b.topics.size() + "\">" + b.topics.size() + "</td>"
                + "<td class=\"count\" title=\"" + state.messageCount(b) + "\">" + state.messageCount(b) + "</td>"
                + "<td class=\"lastpost\">" + lastDate(b) + "</td></tr>";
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
                // A favourite board shows in the favourites group only.
                if (!b.group.equals(group) || b.parent != 0 || (user != null && user.favorites.contains(b.id))) {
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

    int level() {
        return user == null ? 0 : user.level;
    }

    int topicsPerPage() {
        return user == null ? 20 : user.topicsPerPage;
    }

    int messagesPerPage() {
        return user == null ? 10 : user.messagesPerPage;
    }

    /** The 0-based page that holds message number n (1-based). */
    int pageOf(int n) {
        return (Math.max(n, 1) - 1) / messagesPerPage();
    }

    /** The state link of a topic row: its icon class and where it leads (the first unseen post). */
    String iconLink(State.Topic t) {
        String kind = t.state.equals("closed") ? "closed" : t.state.equals("archived") ? "archived"
                : t.state.equals("sticky") ? "sticky" : t.poll != null ? "poll" : "topic";
        Integer seen = user == null ? null : user.seen.get(t.id);
        boolean unread = seen != null && seen < t.messages.size();
        String href = t.url() + (unread ? "?page=" + pageOf(seen + 1) + "#" + (seen + 1) : "");
        return "<a class=\"board_icon board_icon_" + kind + (unread ? "_unread" : "_read") + "\" href=\"" + href + "\"></a>";
    }

    String lastLink(State.Topic t) {
        int n = t.messages.size();
        return "<a href=\"" + t.url() + "?page=" + pageOf(n) + "#" + n + "\">" + full(t.lastPost()) + "</a>";
    }

    /** GET /boards/ID-SLUG?page=N: the board's topic list. */
    String board(State.Board b, int page, String search) {
        if (level() < b.level) {
            return page("<div class=\"body\"><p>You must be User Level " + b.level + " to view this board.</p></div>");
        }
        boolean split = !state.children(b).isEmpty();
        java.util.List<State.Topic> topics = new java.util.ArrayList<>();
        for (State.Topic t : b.topics) {
            if (search.isEmpty() || t.title.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) {
                topics.add(t);
            }
        }
        topics.sort((x, y) -> y.lastPost().compareTo(x.lastPost()));
        int pages = Math.max(1, (topics.size() + topicsPerPage() - 1) / topicsPerPage());
        StringBuilder pod = new StringBuilder("<div class=\"pod pod_forumuser\"><div class=\"body\"><ul class=\"paginate\"><li>Page ")
                .append(page + 1).append(" of ").append(pages).append("</li></ul>");
        if (user != null) {
            pod.append("<a href=\"").append(b.url()).append("/post\">Create New Topic</a> | <a href=\"/boardaction/")
                    .append(b.id).append('-').append(b.slug).append("\">")
                    .append(user.favorites.contains(b.id) ? "Remove Favorite" : "Add to Favorites").append("</a>");
        }
        pod.append("</div></div>");
        if (topics.isEmpty() && !split) {
            return page("<h1 class=\"page-title\">" + esc(b.name) + "</h1>\n<p>No topics are available on this board.</p>\n" + pod);
        }
        StringBuilder sb = new StringBuilder();
        if (split) {
            sb.append("<a href=\"").append(b.url()).append("\">Split List</a>\n");
        }
        sb.append("<h1 class=\"page-title\">").append(esc(b.name)).append("</h1>\n").append(pod).append('\n');
        sb.append("<table class=\"board topics\"><thead><tr><th>s</th><th>Topic</th><th>By</th><th>Msgs</th><th>Last</th></tr></thead><tbody>\n");
        for (int i = page * topicsPerPage(); i < Math.min(topics.size(), (page + 1) * topicsPerPage()); i++) {
            State.Topic t = topics.get(i);
            sb.append("<tr><td>").append(iconLink(t)).append("</td><td><a href=\"").append(t.url()).append("\">").append(esc(t.title))
                    .append("</a></td><td><a href=\"/community/").append(esc(t.author)).append("\">").append(esc(t.author))
                    .append("</a></td><td>").append(t.messages.size()).append("</td><td>").append(lastLink(t)).append("</td></tr>\n");
        }
        sb.append("</tbody></table>");
        return page(sb.toString());
    }

    /** A row of a board list: a link with counts, a locked name, or a split board. */
    String boardListRow(State.Board b) {
        if (level() < b.level) {
            return "<tr><td>" + esc(b.name) + " (User Level " + b.level + " required)</td><td>" + b.topics.size() + "</td><td>"
                    + state.messageCount(b) + "</td><td>" + lastDate(b) + "</td></tr>";
        }
        String link = "<td><a href=\"" + b.url() + "\">" + esc(b.name) + "</a></td>";
        if (!state.children(b).isEmpty()) {
            return "<tr>" + link + "<td>Split board</td></tr>";
        }
        return "<tr>" + link + "<td>" + b.topics.size() + "</td><td>" + state.messageCount(b) + "</td><td>" + lastDate(b) + "</td></tr>";
    }

    String lastDate(State.Board b) {
        Instant last = state.lastPost(b);
        return last == null ? "1/1/2000" : full(last);
    }

    /** GET /boards/ID-SLUG of a split board: the list of its parts. */
    String boardList(State.Board parent) {
        StringBuilder sb = new StringBuilder("<h1 class=\"page-title\">").append(esc(parent.name)).append("</h1>\n");
        sb.append("<table class=\"board categories\"><thead><tr><th>Board</th><th>Topics</th><th>Msgs</th><th>Last Post</th></tr></thead><tbody>");
        sb.append("<tr class=\"head\"><th colspan=\"4\">").append(esc(parent.name)).append("</th></tr>");
        for (State.Board b : state.children(parent)) {
            sb.append(boardListRow(b));
        }
        sb.append("</tbody></table>");
        return page(sb.toString());
    }

    /** GET /boards/popular: the topics with the most messages, then the busiest boards. */
    String popular() {
        java.util.List<State.Topic> topics = new java.util.ArrayList<>(state.topics.values());
        topics.removeIf(t -> t.board.level > level());
        topics.sort((x, y) -> y.messages.size() - x.messages.size());
        StringBuilder sb = new StringBuilder("<table class=\"board topics\"><thead><tr><th></th><th>Topic</th><th>Author</th><th>Msgs</th><th>Last</th></tr></thead>\n<tbody>\n");
        for (State.Topic t : topics.subList(0, Math.min(10, topics.size()))) {
            sb.append("<tr><td>").append(iconLink(t)).append("</td><td><a href=\"").append(t.url()).append("\">").append(esc(t.title))
                    .append("</a><span><a href=\"").append(t.board.url()).append("\">").append(esc(t.board.name)).append("</a></span></td><td><a href=\"/community/")
                    .append(esc(t.author)).append("\">").append(esc(t.author)).append("</a></td><td>").append(t.messages.size())
                    .append("</td><td>").append(lastLink(t)).append("</td></tr>\n");
        }
        sb.append("</tbody></table>\n<table class=\"board categories\"><tbody>");
        java.util.List<State.Board> boards = new java.util.ArrayList<>(state.boards.values());
        boards.removeIf(b -> b.topics.isEmpty() || b.level > level());
        boards.sort((x, y) -> state.messageCount(y) - state.messageCount(x));
        for (State.Board b : boards.subList(0, Math.min(5, boards.size()))) {
            sb.append("<tr><td><a href=\"").append(b.url()).append("\">").append(esc(b.name)).append("</a></td><td>").append(b.topics.size())
                    .append("</td><td>").append(state.messageCount(b)).append("</td><td>").append(lastDate(b)).append("</td></tr>");
        }
        sb.append("</tbody></table>");
        return page(sb.toString());
    }

    /** GET /user/messages: the topics the user has posted in, newest first. */
    String activeMessages() {
        java.util.List<State.Topic> topics = new java.util.ArrayList<>();
        for (State.Topic t : state.topics.values()) {
            if (t.lastPostBy(user.name) != null) {
                topics.add(t);
            }
        }
        topics.sort((x, y) -> y.lastPost().compareTo(x.lastPost()));
        StringBuilder sb = new StringBuilder("<table class=\"board topics tlist\"><thead><tr><th>Board</th><th scope=\"col\" colspan=\"2\">Topic</th><th>Msgs</th><th>Last Post</th><th>Your Last Post</th></tr></thead>\n<tbody>\n");
        for (State.Topic t : topics) {
            sb.append("<tr><td><a href=\"").append(t.board.url()).append("\">").append(esc(t.board.name)).append("</a></td><td>").append(iconLink(t))
                    .append("</td><td><a href=\"").append(t.url()).append("\">").append(esc(t.title)).append("</a></td><td>").append(t.messages.size())
                    .append("</td><td>").append(full(t.lastPost())).append("</td><td>").append(full(t.lastPostBy(user.name))).append("</td></tr>\n");
        }
        sb.append("</tbody></table>");
        return page(sb.toString());
    }

    /** GET /user/tracked: the topics the user tracks. */
    String tracked() {
        StringBuilder sb = new StringBuilder("<table class=\"board topics tlist\"><tbody>");
        for (int id : user.tracked) {
            State.Topic t = state.topics.get(id);
            sb.append("<tr><td><input type=\"checkbox\" name=\"t\" value=\"").append(t.id).append("\"/></td><td>").append(iconLink(t))
                    .append("</td><td><a href=\"").append(t.url()).append("\">").append(esc(t.title)).append("</a></td><td>").append(esc(t.board.name))
                    .append("</td><td>").append(t.messages.size()).append("</td><td>").append(lastLink(t)).append("</td></tr>");
        }
        sb.append("</tbody></table>");
        return page(sb.toString());
    }

    /**
     * A message as the site shows it: the text escaped, line breaks as <br />, and the board
     * markup (b, i, cite, quote, code, spoiler) turned back into tags.
     */
    static String markup(String text) {
        String html = esc(text).replace("\r\n", "\n").replace("\n", "<br />");
        for (String tag : new String[]{"b", "i", "cite", "code"}) {
            html = html.replace("&lt;" + tag + "&gt;", "<" + tag + ">").replace("&lt;/" + tag + "&gt;", "</" + tag + ">");
        }
        return html.replace("&lt;quote&gt;", "<blockquote>").replace("&lt;/quote&gt;", "</blockquote>")
                .replace("&lt;spoiler&gt;", "<span class=\"fspoiler\">").replace("&lt;/spoiler&gt;", "</span>");
    }

    boolean canPost(State.Topic t) {
        return user != null && user.level >= t.board.level && (t.state.equals("open") || t.state.equals("sticky"));
    }

    String voter() {
        return user == null ? "guest" : user.name;
    }

    /** The poll of a topic: the voting form, or the results once this user has voted. */
    String poll(State.Topic t, boolean results) {
        State.Poll p = t.poll;
        StringBuilder sb = new StringBuilder("<div class=\"board_poll\">");
        if (!results && !p.voters.contains(voter()) && !t.state.equals("archived")) {
            sb.append("<form action=\"").append(t.url()).append("\" method=\"post\"><div class=\"poll_head\">").append(esc(p.question)).append("</div>");
            for (int i = 0; i < p.options.length; i++) {
                sb.append("<input type=\"radio\" name=\"poll_vote\" value=\"").append(i + 1).append("\" id=\"pv").append(i + 1)
                        .append("\"><label for=\"pv").append(i + 1).append("\">").append(esc(p.options[i])).append("</label>");
            }
            return sb.append("</form></div>").toString();
        }
        int total = 0, winner = 0;
        for (int i = 0; i < p.votes.length; i++) {
            total += p.votes[i];
            winner = p.votes[i] > p.votes[winner] ? i : winner;
        }
        sb.append("<div class=\"poll_head\">").append(esc(p.question)).append("</div><div class=\"poll_body\">");
        for (int i = 0; i < p.options.length; i++) {
            String label = i == winner && total > 0 ? "<b>" + esc(p.options[i]) + "</b>" : esc(p.options[i]);
            sb.append("<div class=\"row\"><div class=\"poll_opt\">").append(label).append("</div><div class=\"poll_votes\">").append(p.votes[i]).append("</div></div>");
        }
        return sb.append("</div><div class=\"poll_foot\"><div class=\"poll_foot_left\">Total votes: ").append(total).append("</div></div></div>").toString();
    }

    /** GET a topic: its header pod and one page of its messages. */
    String topic(State.Topic t, int page, boolean results) {
        int pages = Math.max(1, (t.messages.size() + messagesPerPage() - 1) / messagesPerPage());
        StringBuilder sb = new StringBuilder("<html><head>\n<script type=\"application/ld+json\">{\"@type\":\"DiscussionForumPosting\",\"headline\":\"")
                .append(esc(t.title)).append("\",\"url\":\"").append(t.url()).append("\"}</script>\n</head><body>\n");
        sb.append("<div class=\"pod pod_forumuser\">\n <ul class=\"paginate\"><li>Page ").append(page + 1).append(" of ").append(pages).append("</li></ul>\n <ul>");
        if (canPost(t)) {
            sb.append("<li><a class=\"fa fa-pencil\" href=\"/boards/post?board=").append(t.board.id).append("&amp;topic=").append(t.id).append("\">Post New Message</a></li>");
        }
        if (t.state.equals("archived")) {
            sb.append("<li>Topic Archived</li>");
        } else if (t.state.equals("closed")) {
            sb.append("<li>Topic Closed</li>");
        }
        if (user != null) {
            sb.append("\n <li><i class=\"track_topic fa ").append(user.tracked.contains(t.id) ? "fa-flag" : "fa-flag-o").append("\"></i> Track</li>");
        }
        sb.append("</ul>\n</div>\n<table class=\"board message\"><tbody>\n");
        int last = Math.min(t.messages.size(), (page + 1) * messagesPerPage());
        for (int i = page * messagesPerPage(); i < last; i++) {
            State.Message m = t.messages.get(i);
            int n = i + 1;
            sb.append("<tr><td class=\"msg\" id=\"message_").append(m.id).append("\"><a name=\"").append(n).append("\"></a><b>").append(esc(m.author)).append("</b>");
            if (m.deleted) {
                sb.append("<div class=\"msg_deleted\">(message deleted)</div></td></tr>\n");
                continue;
            }
            if (m.author.equals(t.author)) {
                sb.append(" <span class=\"user_info\">(Topic Creator)</span>");
            }
            sb.append(" <span class=\"post_time\" title=\"").append(full(m.time).replaceFirst("([AP]M)$", "&nbsp;$1")).append("\">")
                    .append(shortDate(m.time)).append("</span> <span class=\"message_num\"><a href=\"").append(t.url()).append('/').append(m.id)
                    .append("\">#").append(n).append("</a></span>");
            if (m.edited) {
                sb.append(" <span class=\"edited\">(edited)</span>");
            }
            boolean own = user != null && user.name.equals(m.author) && !t.state.equals("archived");
            if (own && !t.state.equals("closed")) {
                sb.append("<span class=\"postaction\">edit</span>");
            }
            if (own && (n > 1 || t.messages.size() == 1)) {
                sb.append("<span class=\"postaction\">delete</span>");
            }
            if (own && n == 1 && t.state.equals("open")) {
                sb.append("<span class=\"postaction\">close</span>");
            }
            if (n == 1 && t.poll != null) {
                sb.append('\n').append(poll(t, results));
            }
            sb.append("<div class=\"msg_body newbeta\">").append(markup(m.body)).append("</div></td></tr>\n");
        }
        sb.append("</tbody></table></body></html>");
        if (user != null) {
            user.seen.merge(t.id, last, Math::max);
        }
        return sb.toString();
    }

    /** GET /boards/post?board=B&topic=T&quote=M: the reply form holding the quoted message. */
    String quoteForm(State.Message m) {
        String quoted = "<cite>" + m.author + "</cite><quote>" + m.body + "</quote>\r\n";
        return page("<form action=\"/boards/post\" method=\"post\"><textarea name=\"messagetext\" rows=\"8\">"
                + esc(quoted).replace("\r\n", "&#13;&#10;") + "</textarea></form>");
    }

    /** A PM folder: inbox, sent or archive, newest first; no table when it is empty. */
    String pmList(String folder) {
        StringBuilder rows = new StringBuilder();
        for (int i = state.pms.size() - 1; i >= 0; i--) {
            State.Pm pm = state.pms.get(i);
            boolean sent = folder.equals("sent");
            boolean mine = sent ? pm.from.equals(user.name) && pm.fromFolder.equals("sent")
                    : pm.to.equals(user.name) && pm.toFolder.equals(folder);
            if (!mine) {
                continue;
            }
            rows.append("<tr><td><i class=\"fa ").append(pm.read == null ? "icon-circle" : "icon-circle-blank").append("\"></i></td><td>")
                    .append(esc(sent ? pm.to : pm.from)).append("</td><td><a href=\"/pm/view?message=").append(pm.id).append(sent ? "&amp;box=sent" : "")
                    .append("\">").append(esc(pm.subject)).append("</a></td><td>").append(full(pm.sent)).append("</td><td></td></tr>\n");
        }
        String head = "<h1 class=\"page-title\">Private Messages</h1>\n";
        if (rows.length() == 0) {
            return page(head + "<p>There are no messages in this folder.</p>");
        }
        return page(head + "<table><thead><tr><th></th><th>" + (folder.equals("sent") ? "To" : "From")
                + "</th><th>Subject</th><th>Sent</th><th></th></tr></thead>\n<tbody>\n" + rows + "</tbody></table>");
    }

    /** One PM: its body and, once the recipient has read it, the read date. */
    String pmView(State.Pm pm) {
        String foot = "Sent by " + esc(pm.from) + " to " + esc(pm.to)
                + (pm.read == null ? "" : ", read on " + PM_READ.format(pm.read.atZone(zone())));
        return page("<div class=\"pod pm\"><div class=\"head\"><h2>" + esc(pm.subject) + "</h2></div><div class=\"body\"><p>"
                + pm.body + "</p></div><div class=\"foot\">" + foot + "</div></div>");
    }

    static String pmError(String message) {
        return page("<p>" + esc(message) + "</p><form method=\"post\" action=\"/pm/new\"><input name=\"to\"/></form><div class=\"foot\"></div>");
    }

    /** GET /search_advanced?game=Q: the games whose names hold Q, with their platforms. */
    String search(String query) {
        StringBuilder sb = new StringBuilder("<h1>Search Results</h1>\n<div class=\"post_content\"><div class=\"search_results_product\">\n");
        for (State.Game g : state.games) {
            if (!query.isBlank() && g.name.toLowerCase(Locale.US).contains(query.trim().toLowerCase(Locale.US))) {
                State.Board b = state.boards.get(g.board);
                sb.append(" <div class=\"sr_row\"><div class=\"sr_cell sr_platform\">").append(esc(g.platform)).append("</div><div class=\"sr_cell sr_title\"><a href=\"/")
                        .append(g.platform.toLowerCase(Locale.US).replace(' ', '-')).append('/').append(b.id).append('-').append(b.slug).append("\">")
                        .append(esc(g.name)).append("</a></div></div>\n");
            }
        }
        return page(sb.append("</div></div>").toString());
    }

    static String levelName(int level) {
        return level >= 30 ? "Veteran" : level >= 20 ? "Regular" : level >= 15 ? "Member" : "Newbie";
    }
}
