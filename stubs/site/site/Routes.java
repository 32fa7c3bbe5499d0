// Part of the gamefaqs.gamespot.com replacement (stubs/site): answers each request, changing the
// State where the app sends a change.
package site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import site.GameFaqsSite.Request;
import site.GameFaqsSite.Response;

/**
 * Routes each request by its path and method to a handler, returning HTML from Pages, JSON built
 * from strings, or a 404 page when nothing matches. route stores the request and a fresh Pages for
 * that request's user in fields, so the handlers must only be called from inside route, which
 * reads those fields. Handlers that change something check the form key against the logged-in
 * user's key through keyOk, then change the shared State in place: topics, messages, private
 * messages, favorites, poll votes, login counts and settings.
 */
public class Routes {
    static final int CAPTCHA_AFTER = 5;
    final GameFaqsSite site;
    final State state;
    Request req;
    Pages pages;

    Routes(GameFaqsSite site, State state) {
        this.site = site;
        this.state = state;
    }

    Response route(Request request) {
        req = request;
        pages = new Pages(state, request.user);
        String p = request.path;
        boolean post = request.method.equals("POST");
        if (p.equals("/boards")) {
            return boards();
        } else if (p.equals("/user/login") && post) {
            return login();
        } else if (p.equals("/user/settings_basic")) {
            return settings(post);
        } else if (p.equals("/version.txt") && "gameflux.ixnenor.com".equals(request.host)) {
            Response r = Response.html(state.appVersion + "\n");
            r.type = "text/plain";
            return r;
        } else if (p.equals("/_test/version")) {
            state.appVersion = Integer.parseInt(req.param("code"));
            return Response.html("ok");
        } else if (p.equals("/boards/post")) {
            State.Topic t = state.topics.get(Integer.parseInt(req.param("topic")));
            State.Message m = t == null ? null : message(t, req.param("quote"));
            return m == null ? notFound() : Response.html(pages.quoteForm(m));
        } else if (p.matches("/boards/\\d+-[^/]*/\\d+")) {
            return post ? vote(p) : topic(p);
        } else if (p.startsWith("/ajax/")) {
            return ajax(p.substring(6));
        } else if (p.startsWith("/pm")) {
            return pm(p, post);
        } else if (p.equals("/search_advanced")) {
            return Response.html(pages.search(req.param("game") == null ? "" : req.param("game")));
        } else if (p.equals("/boards/popular")) {
            return Response.html(pages.popular());
        } else if (p.matches("/boards/\\d+-[^/]*")) {
            return board(p);
        } else if (p.matches("/boardaction/\\d+-[^/]*") && post) {
            return favorite(p);
        } else if (p.equals("/user/messages") || p.equals("/user/tracked")) {
            if (req.user == null) {
                return Response.html(Pages.error("You must be logged in to view this page."));
            }
            return Response.html(p.equals("/user/messages") ? pages.activeMessages() : pages.tracked());
        } else if (p.matches("/community/[^/]+/boards")) {
            String name = URLDecoder.decode(p.split("/")[2], StandardCharsets.UTF_8);
            return Response.html(pages.profile(state.users.get(name)));
        }
        return notFound();
    }

    static Response notFound() {
        Response r = Response.html(Pages.page("<h1>404 Error: Page Not Found</h1>"));
        r.status = 404;
        return r;
    }

    /** Whether the form key is the logged-in user's. */
    boolean keyOk() {
        return req.user != null && req.user.key.equals(req.form.get("key"));
    }

    /** The board of a /boards/ID-SLUG or /boardaction/ID-SLUG path, by its number alone. */
    State.Board boardOf(String path) {
        return state.boards.get(Integer.parseInt(path.split("/")[2].split("-")[0]));
    }

    Response board(String path) {
        State.Board b = boardOf(path);
        if (b == null) {
            return notFound();
        }
        if (req.query.get("page") == null && !state.children(b).isEmpty()) {
            return Response.html(pages.boardList(b));
        }
        int page = Integer.parseInt(req.query.getOrDefault("page", "0"));
        return Response.html(pages.board(b, page, req.query.getOrDefault("search", "")));
    }

    Response favorite(String path) {
        State.Board b = boardOf(path);
        if (b == null || !keyOk()) {
            return Response.html(Pages.error("Your request could not be completed."));
        }
        Integer id = b.id;
        if (req.form.getOrDefault("action", "").equals("addfav")) {
            if (!req.user.favorites.contains(id)) {
                req.user.favorites.add(id);
            }
            return Response.html(Pages.page("<div class=\"body\"><p>This board has been added to your favorites</p></div>"));
        }
        req.user.favorites.remove(id);
        return Response.html(Pages.page("<div class=\"body\"><p>This board has been removed from your favorites</p></div>"));
    }

    static String jsonError(String text) {
        return "{\"status\":\"error\",\"status_text\":\"" + text + "\"}";
    }

    /** POST /ajax/forum_post_topic: a new topic with its first message. */
    Response postTopic() {
        State.Board b = state.boards.get(Integer.parseInt(req.form.getOrDefault("board", "0")));
        String title = req.form.getOrDefault("topic", "").trim();
        String message = req.form.getOrDefault("message", "").trim();
        if (!keyOk()) {
            return Response.json(jsonError("You must be logged in to post."));
        } else if (b == null || b.level > req.user.level) {
            return Response.json(jsonError("You are not allowed to post on this board."));
        } else if (title.length() < 5 || title.length() > 80) {
            return Response.json(jsonError("Topic titles must be between 5 and 80 characters long."));
        } else if (message.isEmpty()) {
            return Response.json(jsonError("Messages cannot be blank."));
        }
        State.Topic t = new State.Topic();
        t.id = state.nextId();
        t.board = b;
        t.title = title;
        t.author = req.user.name;
        t.state = "open";
        b.topics.add(t);
        state.topics.put(t.id, t);
        State.Message m = state.addMessage(t, req.user.name, Instant.now(), message);
        req.user.seen.put(t.id, 1);
        return posted(t, m);
    }

    /** The answer to a new topic or reply: where the message now stands. */
    static Response posted(State.Topic t, State.Message m) {
        return Response.json("{\"status\":\"success\",\"message_id\":" + m.id + ",\"topic_id\":" + t.id + ",\"board_id\":" + t.board.id
                + ",\"topic_url\":\"" + t.url() + "\",\"message_url\":\"" + t.url() + "/" + m.id + "\"}");
    }

    static State.Message message(State.Topic t, String id) {
        for (State.Message m : t.messages) {
            if (String.valueOf(m.id).equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** The topic of a /boards/B-SLUG/T path, when it is on that board. */
    State.Topic topicOf(String path) {
        String[] parts = path.split("/");
        State.Topic t = state.topics.get(Integer.parseInt(parts[3]));
        return t != null && t.board.id == Integer.parseInt(parts[2].split("-")[0]) ? t : null;
    }

    Response topic(String path) {
        State.Topic t = topicOf(path);
        if (t == null) {
            if (state.deletedTopics.contains(Integer.parseInt(path.split("/")[3]))) {
                return Response.html(Pages.page("<div class=\"clear_gap\"><p>This topic is no longer available.</p></div>"));
            }
            return notFound();
        }
        if (pages.level() < t.board.level) {
            return Response.html(Pages.error("You must be User Level " + t.board.level + " to view this board."));
        }
        int page = Integer.parseInt(req.query.getOrDefault("page", "0"));
        return Response.html(pages.topic(t, page, req.query.containsKey("results")));
    }

    /** POST a topic: a poll vote, with the user's key or, logged out, the page's key. */
    Response vote(String path) {
        State.Topic t = topicOf(path);
        String key = req.form.getOrDefault("key", "");
        boolean keyOk = req.user == null ? key.equals(site.offlineKey) : key.equals(req.user.key);
        String foot;
        if (t == null || t.poll == null || !keyOk) {
            foot = "Your vote could not be recorded.";
        } else if (t.poll.voters.contains(pages.voter())) {
            foot = "A vote from this IP address has already been recorded for this poll.";
        } else {
            int option = Integer.parseInt(req.form.getOrDefault("poll_vote", "0"));
            if (option < 1 || option > t.poll.options.length) {
                foot = "Please choose an option.";
            } else {
                t.poll.votes[option - 1]++;
                t.poll.voters.add(pages.voter());
                foot = "Vote accepted";
            }
        }
        return Response.html(Pages.page("<div class=\"board_poll\"><div class=\"poll_foot\"><div class=\"poll_foot_left\">" + foot + "</div></div></div>"));
    }

    static Response ok(String text) {
        return Response.json("{\"success\":\"" + text + "\"}");
    }

    static Response fail(String text) {
        return Response.json("{\"error\":\"" + text + "\"}");
    }

    /** The AJAX actions on topics and messages. */
    Response ajax(String action) {
        if (action.equals("forum_post_topic")) {
            return postTopic();
        }
        State.Topic t = state.topics.get(Integer.parseInt(firstOf("topic", "topic_id", "t")));
        if (!keyOk()) {
            return action.startsWith("forum_post") || action.startsWith("forum_save") ? Response.json(jsonError("You must be logged in."))
                    : fail("You must be logged in.");
        }
        if (t == null) {
            return action.equals("forum_get_edit_message") ? notFound() : Response.json(jsonError("This topic is no longer available."));
        }
        switch (action) {
            case "forum_toggle_topic_tracking":
                if (req.form.getOrDefault("toggle_topic", "").equals("1")) {
                    req.user.tracked.add(t.id);
                    return ok("You are now tracking this topic.");
                }
                req.user.tracked.remove(t.id);
                return ok("You are no longer tracking this topic.");
            case "forum_post_message":
                return reply(t);
            case "forum_get_edit_message":
            case "forum_save_edit_message":
                return edit(t, action.equals("forum_save_edit_message"));
            case "forum_message_control": {
                State.Message m = message(t, req.form.get("message_id"));
                if (m == null || !m.author.equals(req.user.name) || t.messages.indexOf(m) == 0) {
                    return fail("You cannot delete this message.");
                }
                m.deleted = true;
                return ok("Message deleted");
            }
            case "forum_topic_control":
                if (!t.author.equals(req.user.name)) {
                    return fail("Only the topic creator can do this.");
                } else if (req.form.getOrDefault("action", "").equals("delete")) {
                    if (t.messages.size() > 1) {
                        return fail("Topics with replies cannot be deleted.");
                    }
                    state.deleteTopic(t);
                    return ok("Topic deleted");
                } else if (t.state.equals("open")) {
                    t.state = "closed";
                    return ok("Topic closed");
                }
                return fail("This topic cannot be closed.");
            case "board_mark":
                return report(t);
            default:
                return notFound();
        }
    }

    String firstOf(String... names) {
        for (String name : names) {
            if (req.form.get(name) != null) {
                return req.form.get(name);
            }
        }
        return "0";
    }

    Response reply(State.Topic t) {
        String text = req.form.getOrDefault("message", "");
        if (!pages.canPost(t)) {
            return Response.json(jsonError(t.state.equals("archived") ? "This topic is archived." : "This topic is closed."));
        } else if (text.isBlank()) {
            return Response.json(jsonError("Messages cannot be blank."));
        }
        State.Message m = state.addMessage(t, req.user.name, Instant.now(), text);
        req.user.seen.put(t.id, t.messages.size());
        return posted(t, m);
    }

    /** Loads (as a textarea) or saves the text of one of the user's own messages. */
    Response edit(State.Topic t, boolean save) {
        State.Message m = message(t, req.form.get("message"));
        if (m == null || !m.author.equals(req.user.name) || m.deleted || !t.state.equals("open")) {
            return save ? Response.json(jsonError("You cannot edit this message.")) : Response.html(Pages.error("You cannot edit this message."));
        }
        if (!save) {
            return Response.html(Pages.page("<form><textarea name=\"messagetext\">" + Pages.esc(m.body).replace("\n", "\r\n") + "</textarea></form>"));
        }
        String text = req.form.getOrDefault("message_text", "");
        if (text.isBlank()) {
            return Response.json(jsonError("Messages cannot be blank."));
        }
        m.body = text;
        m.edited = true;
        return Response.json("{\"status\":\"success\",\"message_id\":" + m.id + ",\"topic_id\":" + t.id + ",\"board_id\":" + t.board.id + "}");
    }

    static final java.util.Set<String> REASONS = java.util.Set.of("1", "2", "3", "4", "5", "6", "8", "18", "20", "22");

    Response report(State.Topic t) {
        State.Message m = message(t, req.form.get("m"));
        String reason = req.form.getOrDefault("r", "");
        String error = m == null ? "That message does not exist."
                : m.author.equals(req.user.name) ? "You cannot mark your own message."
                : !REASONS.contains(reason) ? "Please choose a reason."
                : reason.equals("8") && req.form.getOrDefault("rt", "").isBlank() ? "Please describe the problem."
                : "";
        return Response.json(error.isEmpty() ? "{\"error\":\"\",\"mark_msg\":\"This message has been marked for moderation.\"}"
                : "{\"error\":\"" + error + "\"}");
    }

    /** The private message pages: the folders, one message, sending, deleting and archiving. */
    Response pm(String path, boolean post) {
        if (req.user == null) {
            return Response.html(Pages.error("You must be logged in to view your private messages."));
        }
        if (path.equals("/pm/") || path.equals("/pm")) {
            return Response.html(pages.pmList("inbox"));
        } else if (path.equals("/pm/sent") || path.equals("/pm/archive")) {
            return Response.html(pages.pmList(path.substring(4)));
        } else if (path.equals("/pm/view")) {
            State.Pm pm = pmOf(req.query.get("message"));
            if (pm == null) {
                return notFound();
            }
            if (pm.to.equals(req.user.name) && pm.read == null) {
                pm.read = Instant.now();
            }
            return Response.html(pages.pmView(pm));
        } else if (path.equals("/pm/new") && post) {
            return sendPm();
        } else if (path.equals("/pm/go") && post && keyOk()) {
            State.Pm pm = pmOf(req.form.get("id"));
            if (pm == null) {
                return Response.html(Pages.error("That message does not exist."));
            }
            boolean sent = req.form.getOrDefault("type", "").equals("sent");
            String folder = req.form.containsKey("archive") && !sent ? "archive" : "deleted";
            if (sent) {
                pm.fromFolder = folder;
            } else {
                pm.toFolder = folder;
            }
            return Response.html(Pages.page("<div class=\"body\"><p>The message was " + (folder.equals("archive") ? "archived" : "deleted") + ".</p></div>"));
        }
        return notFound();
    }

    State.Pm pmOf(String id) {
        for (State.Pm pm : state.pms) {
            if (String.valueOf(pm.id).equals(id) && (pm.to.equals(req.user.name) || pm.from.equals(req.user.name))) {
                return pm;
            }
        }
        return null;
    }

    Response sendPm() {
        String to = req.form.getOrDefault("to", "").trim();
        String subject = req.form.getOrDefault("subject", "").trim();
        String body = req.form.getOrDefault("message", "");
        if (!keyOk()) {
            return Response.html(Pages.pmError("Your session has expired. Please log in again."));
        } else if (!state.users.containsKey(to)) {
            return Response.html(Pages.pmError("The user you specified does not exist."));
        } else if (subject.isEmpty() || body.isBlank()) {
            return Response.html(Pages.pmError("Please enter a subject and a message."));
        }
        State.Pm pm = new State.Pm();
        pm.id = state.nextId();
        pm.from = req.user.name;
        pm.to = to;
        pm.subject = subject;
        pm.body = Pages.markup(body);
        pm.sent = Instant.now();
        state.pms.add(pm);
        return Response.html(Pages.page("<div class=\"pod\"><p>Your message was sent.</p></div><div class=\"foot\"><p><b>Sent to:</b> " + Pages.esc(to) + "</p></div>"));
    }

    Response boards() {
        Response r = Response.html(pages.boardIndex(site.offlineKey));
        r.cookies.add("gf_geo2=US");
        r.cookies.add("gf_dvi=" + site.token());
        return r;
    }

    Response login() {
        String email = req.form.getOrDefault("EMAILADDR", "").trim();
        String password = req.form.getOrDefault("PASSWORD", "");
        if (email.isEmpty() || password.isEmpty() || req.form.getOrDefault("key", "").isEmpty()) {
            return Response.html(Pages.error("Please enter your e-mail address and password."));
        }
        State.User user = state.userByEmail(email);
        if (user == null) {
            return Response.html(Pages.error("No account is registered under that e-mail address."));
        }
        if (user.failedLogins >= CAPTCHA_AFTER) {
            return Response.html(Pages.page("<div class=\"body\"><p>Too many failed logins. Please confirm you are human.</p>"
                    + "<form method=\"post\" action=\"/user/login\"><input type=\"hidden\" name=\"CAPTCHA_GUID\" value=\"c1\"/></form></div>"));
        }
        if (!user.password.equals(password)) {
            user.failedLogins++;
            return Response.html(Pages.error("Your e-mail address or password was incorrect."));
        }
        user.failedLogins = 0;
        user.lastVisit = Instant.now();
        Response r = Response.redirect(GameFaqsSite.HOST + "/user/settings_basic");
        r.cookies.add("gf_auth=" + site.login(user));
        return r;
    }

    Response settings(boolean post) {
        if (post && keyOk()) {
            int tz = Integer.parseInt(req.form.getOrDefault("tz", "0"));
            if (tz >= 1 && tz <= Pages.ZONES.size()) {
                req.user.zone = Pages.ZONES.keySet().toArray(new String[0])[tz - 1];
            }
            req.user.topicsPerPage = Integer.parseInt(req.form.getOrDefault("topp", String.valueOf(req.user.topicsPerPage)));
            req.user.messagesPerPage = Integer.parseInt(req.form.getOrDefault("msgp", String.valueOf(req.user.messagesPerPage)));
        }
        return Response.html(pages.settings());
    }
}
