// Part of the gamefaqs.gamespot.com replacement (stubs/site): answers each request, changing the
// State where the app sends a change.
package site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import site.GameFaqsSite.Request;
import site.GameFaqsSite.Response;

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
