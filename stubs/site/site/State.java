// Part of the gamefaqs.gamespot.com replacement (stubs/site): the site's state, kept in memory,
// seeded from site-data.txt and changed by what the app sends.
package site;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
    public static class User {
        public String email, password, name, zone, key;
        public int id, level, topicsPerPage, messagesPerPage, failedLogins;
        public Instant created = Instant.parse("2010-01-02T10:00:00Z"), lastVisit = created;
        public final List<Integer> favorites = new ArrayList<>();
        public final Set<Integer> tracked = new LinkedHashSet<>();
        /** How many messages of each topic the user has seen. */
        public final Map<Integer, Integer> seen = new LinkedHashMap<>();
    }

    public static class Board {
        public int id, level, parent;
        public String slug, name, description, group, subgroup;
        public final List<Topic> topics = new ArrayList<>();

        public String url() {
            return "/boards/" + id + "-" + slug;
        }
    }

    public static class Topic {
        public int id;
        public Board board;
        public String title, author, state;
        public Poll poll;
        public final List<Message> messages = new ArrayList<>();

        public String url() {
            return board.url() + "/" + id;
        }

        public Instant lastPost() {
            return messages.get(messages.size() - 1).time;
        }

        public Instant lastPostBy(String name) {
            Instant last = null;
            for (Message m : messages) {
                if (m.author.equals(name)) {
                    last = m.time;
                }
            }
            return last;
        }
    }

    public static class Message {
        public int id;
        public String author, body;
        public Instant time;
        public boolean edited, deleted;
    }

    public static class Poll {
        public String question;
        public String[] options;
        public int[] votes;
        public final Set<String> voters = new LinkedHashSet<>();
    }

    public static class Pm {
        public int id;
        public String from, to, subject, body;
        public Instant sent, read;
        /** Where the message stands for its recipient and its sender: inbox, archive or deleted. */
        public String toFolder = "inbox", fromFolder = "sent";
    }

    public static class Game {
        public String name, platform;
        public int board;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<String> groups = new ArrayList<>();
    public final Map<Integer, Board> boards = new LinkedHashMap<>();
    public final Map<Integer, Topic> topics = new LinkedHashMap<>();
    public final List<Pm> pms = new ArrayList<>();
    public final List<Game> games = new ArrayList<>();
    /** Topics that were deleted: their pages say they are no longer available. */
    public final Set<Integer> deletedTopics = new LinkedHashSet<>();
    /** The app version number that the update check reads. */
    public int appVersion;
    private int nextId = 5000;

    public int nextId() {
        return nextId++;
    }

    public static State load(Path file) throws IOException {
        State s = new State();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.email = f[1];
                    u.password = f[2];
                    u.name = f[3];
                    u.level = Integer.parseInt(f[4]);
                    u.zone = f[5];
                    u.topicsPerPage = Integer.parseInt(f[6]);
                    u.messagesPerPage = Integer.parseInt(f[7]);
                    u.id = 10000 + s.users.size();
                    u.key = "k" + Long.toHexString(Double.doubleToLongBits(Math.random()));
                    s.users.put(u.name, u);
                    break;
                }
                case "group":
                    s.groups.add(f[1]);
                    break;
                case "board": {
                    Board b = new Board();
                    b.id = Integer.parseInt(f[1]);
                    b.slug = f[2];
                    b.name = f[3];
                    b.description = f[4];
                    b.group = f[5];
                    b.subgroup = f[6];
                    b.level = Integer.parseInt(f[7]);
                    b.parent = Integer.parseInt(f[8]);
                    s.boards.put(b.id, b);
                    break;
                }
                case "fav":
                    s.users.get(f[1]).favorites.add(Integer.parseInt(f[2]));
                    break;
                case "topic": {
                    Topic t = new Topic();
                    t.id = Integer.parseInt(f[1]);
                    t.board = s.boards.get(Integer.parseInt(f[2]));
                    t.title = f[3];
                    t.author = f[4];
                    t.state = f[5];
                    t.board.topics.add(t);
                    s.topics.put(t.id, t);
                    break;
                }
                case "msg": {
                    Message m = s.addMessage(s.topics.get(Integer.parseInt(f[1])), f[2], Instant.parse(f[3]), f[4]);
                    m.edited = f.length > 5 && f[5].equals("edited");
                    m.deleted = f.length > 5 && f[5].equals("deleted");
                    break;
                }
                case "poll": {
                    Poll p = new Poll();
                    p.question = f[2];
                    p.options = f[3].split(";");
                    p.votes = new int[p.options.length];
                    s.topics.get(Integer.parseInt(f[1])).poll = p;
                    break;
                }
                case "track":
                    s.users.get(f[1]).tracked.add(Integer.parseInt(f[2]));
                    break;
                case "pm": {
                    Pm pm = new Pm();
                    pm.id = s.nextId();
                    pm.from = f[1];
                    pm.to = f[2];
                    pm.subject = f[3];
                    pm.sent = Instant.parse(f[4]);
                    pm.read = f[5].equals("yes") ? pm.sent.plusSeconds(3600) : null;
                    pm.body = f[6];
                    s.pms.add(pm);
                    break;
                }
                case "version":
                    s.appVersion = Integer.parseInt(f[1]);
                    break;
                case "game": {
                    Game g = new Game();
                    g.name = f[1];
                    g.platform = f[2];
                    g.board = Integer.parseInt(f[3]);
                    s.games.add(g);
                    break;
                }
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
        return s;
    }

    public Message addMessage(Topic topic, String author, Instant time, String body) {
        Message m = new Message();
        m.id = nextId();
        m.author = author;
        m.time = time;
        m.body = body;
        topic.messages.add(m);
        return m;
    }

    public void deleteTopic(Topic topic) {
        topic.board.topics.remove(topic);
        topics.remove(topic.id);
        deletedTopics.add(topic.id);
        for (User u : users.values()) {
            u.tracked.remove(topic.id);
        }
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public List<Board> children(Board parent) {
        List<Board> children = new ArrayList<>();
        for (Board b : boards.values()) {
            if (b.parent == parent.id) {
                children.add(b);
            }
        }
        return children;
    }

    public int messageCount(Board board) {
        int count = 0;
        for (Topic t : board.topics) {
            count += t.messages.size();
        }
        return count;
    }

    public Instant lastPost(Board board) {
        Instant last = null;
        for (Topic t : board.topics) {
            if (last == null || t.lastPost().isAfter(last)) {
                last = t.lastPost();
            }
        }
        return last;
    }

    public int messagesBy(String name) {
        int count = 0;
        for (Topic t : topics.values()) {
            for (Message m : t.messages) {
                if (m.author.equals(name) && !m.deleted) {
                    count++;
                }
            }
        }
        return count;
    }
}
