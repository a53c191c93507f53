/*
 * Stand-in for the app's web services, which can't be had: the update/user server (api.server.example),
 * the forum server (api.forum.example) and the vendor server (api.vendor.example). It is plain Java, not
 * app code. The app keeps its fixed URLs and reaches this server through the JVM proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive in absolute form, e.g.
 * "POST http://api.forum.example/?s=Ucam.post.get_posts". It dispatches on the "s" parameter or the path.
 *
 * Every reply is computed from the data folder read at start and from the request:
 *   users.json                   [{"user_name","user_img","commend_post","del_post","top_post","show_recommend_extendbar"}]
 *   posts.json                   [{"id","user_name","content","time","type","thumb","url","share_url",
 *                                  "view_num","likes":[user names],"commend","top","official"}]
 *   comments.json                [{"post_id","user_name","content","time"}]
 *   device_operation_video.json  [{"title","thumb","url"}]
 *   app_update.json              {"vercode","file","force"}
 *   gpcam_firmware.json          [{"deviceid","newversion","file","update"}]
 *   files/<name>                 served as GET /files/<name> on any host
 * Likes, follows, views, comments and cancelled recommendations/pins are kept in memory only.
 * Sign-in is a plain stand-in: any non-empty name and password; user id "u_<name>", token derived from the name.
 *
 * Start: java standin.web.WebStandIn <data folder> <port>
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebStandIn implements HttpHandler {

    private final File folder;
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> posts;
    private final List<Map<String, Object>> comments;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> firmware;
    private final Map<String, Object> appUpdate;
    /** follower name -> names followed */
    private final Map<String, Set<String>> follows = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private WebStandIn(File folder) throws IOException {
        this.folder = folder;
        users = readList("users.json");
        posts = readList("posts.json");
        comments = readList("comments.json");
        videos = readList("device_operation_video.json");
        firmware = readList("gpcam_firmware.json");
        File f = new File(folder, "app_update.json");
        appUpdate = f.isFile() ? asMap(readJson(f)) : null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebStandIn <data folder> <port>");
            System.exit(2);
        }
        WebStandIn s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("web stand-in on 127.0.0.1:" + s.port() + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + s.port() + ")");
    }

    /** Starts on 127.0.0.1:port (0 = a free port; see port()). */
    public static WebStandIn start(File dataFolder, int port) throws IOException {
        WebStandIn s = new WebStandIn(dataFolder);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-standin");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The user id sign-in gives a name. */
    public static String userId(String name) {
        return "u_" + name;
    }

    /** The token sign-in gives a name. */
    public static String token(String name) {
        return md5(("standin-token:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            Map<String, String> p = new HashMap<>();
            parseForm(uri.getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            if (path.startsWith("/files/")) {
                File f = new File(new File(folder, "files"), path.substring(7));
                if (path.indexOf("..") >= 0 || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else if (path.startsWith("/ucam/")) {
                String html = "<html><head><title>" + path + "</title></head><body><p>Stand-in page " + path
                        + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> reply;
                synchronized (this) {
                    reply = api(str(p.get("s")), p, host == null ? "api.vendor.example" : host);
                }
                int status = reply == null ? 404 : 200;
                if (reply == null) {
                    reply = reply(0, "unknown service");
                }
                send(ex, status, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> api(String s, Map<String, String> p, String host) {
        switch (s) {
            case "Ucam.login.login":
                return login(p);
            case "Ucam.login.userrights":
                return userRights(p);
            case "Ucam.post.get_posts":
                return getPosts(p, str(p.get("type")));
            case "Ucam.post.post_hot":
                return getPosts(p, "hot");
            case "Ucam.post.commend":
                return setFlag(p, "commend", "commend_post");
            case "Ucam.post.topPost":
                return setFlag(p, "top", "top_post");
            case "Ucam.post.view":
                return view(p);
            case "Ucam.post.comments":
                return listComments(p);
            case "Ucam.post.add_comment":
                return addComment(p);
            case "Ucam.user.like":
                return like(p);
            case "Ucam.user.follow":
                return follow(p);
            case "Ucam.app.device_operation_video":
                return numbered(reply(1, "ok"), new ArrayList<Object>(videos));
            case "Ucam.app.update":
                return appUpdate(p, host);
            case "Ucam.app.gpcam_firmware":
                return gpcamFirmware(p, host);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> login(Map<String, String> p) {
        String name = str(p.get("username"));
        if (name.isEmpty() || str(p.get("password")).isEmpty()) {
            return reply(0, "user name and password required");
        }
        Map<String, Object> r = reply(1, "signed in");
        r.put("user_id", userId(name));
        r.put("token", token(name));
        r.put("username", name);
        String img = str(userRecord(name).get("user_img"));
        r.put("user_img", img.isEmpty() ? "" : "<img src=\"" + img + "\">");
        return r;
    }

    private Map<String, Object> userRights(Map<String, String> p) {
        String name = nameOf(p.get("user_id"));
        if (name == null) {
            return reply(0, "unknown user");
        }
        Map<String, Object> u = userRecord(name);
        Map<String, Object> r = reply(1, "ok");
        for (String k : new String[] {"commend_post", "del_post", "top_post", "show_recommend_extendbar"}) {
            r.put(k, num(u.get(k)) == 1 ? 1 : 0);
        }
        return r;
    }

    private Map<String, Object> follow(Map<String, String> p) {
        String me = signedIn(p.get("username"), p.get("usertoken"));
        String other = nameOf(p.get("follow_user_id"));
        if (me == null) {
            return reply(0, "please sign in");
        }
        if (other == null) {
            return reply(0, "unknown user");
        }
        Set<String> set = follows.get(me);
        if (set == null) {
            set = new HashSet<>();
            follows.put(me, set);
        }
        if (set.remove(other)) {
            return reply(2, "unfollowed");
        }
        set.add(other);
        return reply(1, "followed");
    }

    /** "u_<name>" -> name; null when not such an id. */
    private static String nameOf(String userId) {
        String id = str(userId);
        return id.startsWith("u_") && id.length() > 2 ? id.substring(2) : null;
    }

    /** The name when the token is the one sign-in gave it, else null. */
    private static String signedIn(String name, String tok) {
        return !str(name).isEmpty() && token(name).equals(tok) ? name : null;
    }

    private Map<String, Object> userRecord(String name) {
        for (Map<String, Object> u : users) {
            if (name.equals(str(u.get("user_name")))) {
                return u;
            }
        }
        return new HashMap<>();
    }

    // ---------------------------------------------------------------- posts

    private Map<String, Object> getPosts(Map<String, String> p, String type) {
        String author = nameOf(p.get("post_user_id"));
        if ("user".equals(type) && author == null) {
            return reply(0, "post_user_id required");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> post : posts) {
            boolean in;
            if ("commend".equals(type)) {
                in = num(post.get("commend")) == 1;
            } else if ("official".equals(type)) {
                in = num(post.get("official")) == 1;
            } else if ("user".equals(type)) {
                in = author.equals(str(post.get("user_name")));
            } else {
                in = true;
            }
            if (in) {
                list.add(post);
            }
        }
        Comparator<Map<String, Object>> newest = (a, b) -> str(b.get("time")).compareTo(str(a.get("time")));
        if ("hot".equals(type)) {
            Collections.sort(list, (a, b) -> {
                int c = num(b.get("top")) - num(a.get("top"));
                if (c == 0) {
                    c = score(b) - score(a);
                }
                return c != 0 ? c : newest.compare(a, b);
            });
        } else {
            Collections.sort(list, newest);
        }
        String viewer = nameOf(p.get("user_id"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> post : list) {
            items.add(postItem(post, viewer));
        }
        return paged(items, p);
    }

    private int score(Map<String, Object> post) {
        return likes(post).size() + num(post.get("view_num")) + commentsOf(str(post.get("id"))).size();
    }

    private Map<String, Object> postItem(Map<String, Object> post, String viewer) {
        String name = str(post.get("user_name"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", str(post.get("id")));
        r.put("user_id", userId(name));
        r.put("user_name", name);
        r.put("user_img", str(userRecord(name).get("user_img")));
        for (String k : new String[] {"content", "time", "thumb", "url", "share_url"}) {
            r.put(k, str(post.get(k)));
        }
        r.put("type", num(post.get("type")));
        r.put("like_num", likes(post).size());
        r.put("is_like", viewer != null && likes(post).contains(viewer) ? 1 : 0);
        r.put("comment_num", commentsOf(str(post.get("id"))).size());
        r.put("view_num", num(post.get("view_num")));
        Set<String> mine = viewer == null ? null : follows.get(viewer);
        r.put("is_follow", mine != null && mine.contains(name) ? 1 : 0);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> likes(Map<String, Object> post) {
        Object l = post.get("likes");
        if (!(l instanceof List)) {
            l = new ArrayList<Object>();
            post.put("likes", l);
        }
        return (List<Object>) l;
    }

    private Map<String, Object> post(String id) {
        for (Map<String, Object> post : posts) {
            if (!str(id).isEmpty() && str(id).equals(str(post.get("id")))) {
                return post;
            }
        }
        return null;
    }

    private Map<String, Object> like(Map<String, String> p) {
        Map<String, Object> post = post(p.get("post_id"));
        String name = nameOf(p.get("user_id"));
        if (post == null || name == null) {
            return reply(0, post == null ? "no such post" : "please sign in");
        }
        boolean liked = !likes(post).remove(name);
        if (liked) {
            likes(post).add(name);
        }
        Map<String, Object> r = reply(1, liked ? "liked" : "like cancelled");
        r.put("like_num", likes(post).size());
        return r;
    }

    private Map<String, Object> view(Map<String, String> p) {
        Map<String, Object> post = post(p.get("post_id"));
        if (post == null) {
            return reply(0, "no such post");
        }
        post.put("view_num", num(post.get("view_num")) + 1);
        Map<String, Object> r = reply(1, "ok");
        r.put("view_num", post.get("view_num"));
        return r;
    }

    /** Ucam.post.commend / topPost: type=cancel clears the flag, any other type sets it; needs the right. */
    private Map<String, Object> setFlag(Map<String, String> p, String flag, String right) {
        String name = signedIn(p.get("username"), p.get("usertoken"));
        Map<String, Object> post = post(p.get("post_id"));
        if (name == null) {
            return reply(0, "please sign in");
        }
        if (num(userRecord(name).get(right)) != 1) {
            return reply(0, "no right");
        }
        if (post == null) {
            return reply(0, "no such post");
        }
        boolean cancel = "cancel".equals(p.get("type"));
        post.put(flag, cancel ? 0 : 1);
        return reply(1, cancel ? "cancelled" : "done");
    }

    // ---------------------------------------------------------------- comments

    private List<Map<String, Object>> commentsOf(String postId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : comments) {
            if (postId.equals(str(c.get("post_id")))) {
                l.add(c);
            }
        }
        return l;
    }

    private Map<String, Object> listComments(Map<String, String> p) {
        if (post(p.get("post_id")) == null) {
            return reply(0, "no such post");
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> c : commentsOf(str(p.get("post_id")))) {
            String name = str(c.get("user_name"));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", "c" + (comments.indexOf(c) + 1));
            r.put("user_id", userId(name));
            r.put("user_name", name);
            r.put("content", str(c.get("content")));
            r.put("time", str(c.get("time")));
            items.add(r);
        }
        return paged(items, p);
    }

    private Map<String, Object> addComment(Map<String, String> p) {
        String name = nameOf(p.get("user_id"));
        Map<String, Object> post = post(p.get("post_id"));
        if (name == null || signedIn(name, p.get("usertoken")) == null) {
            return reply(0, "please sign in");
        }
        if (post == null) {
            return reply(0, "no such post");
        }
        if (str(p.get("content")).trim().isEmpty()) {
            return reply(0, "empty comment");
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("post_id", str(post.get("id")));
        c.put("user_name", name);
        c.put("content", p.get("content"));
        c.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        comments.add(c);
        Map<String, Object> r = reply(1, "comment added");
        r.put("comment_num", commentsOf(str(post.get("id"))).size());
        return r;
    }

    // ---------------------------------------------------------------- updates

    private Map<String, Object> appUpdate(Map<String, String> p, String host) {
        if (appUpdate == null) {
            return reply(0, "no release");
        }
        int vercode = num(appUpdate.get("vercode"));
        if (vercode <= num(p.get("vercode"))) {
            return reply(0, "no newer version");
        }
        String file = str(appUpdate.get("file"));
        Map<String, Object> r = reply(1, "new version");
        r.put("vercode", vercode);
        r.put("filename", file);
        r.put("url", "http://" + host + "/files/" + file);
        r.put("force", num(appUpdate.get("force")) == 1 ? 1 : 0);
        return r;
    }

    private Map<String, Object> gpcamFirmware(Map<String, String> p, String host) {
        for (Map<String, Object> fw : firmware) {
            if (!str(p.get("device_id")).equals(str(fw.get("deviceid")))) {
                continue;
            }
            String file = str(fw.get("file"));
            File bin = new File(new File(folder, "files"), file);
            if (file.isEmpty() || !bin.isFile()) {
                return reply(0, "firmware file missing");
            }
            Map<String, Object> r = reply(1, "ok");
            r.put("deviceid", str(fw.get("deviceid")));
            r.put("newversion", str(fw.get("newversion")));
            try {
                r.put("md5", md5(Files.readAllBytes(bin.toPath())));
            } catch (IOException e) {
                return reply(0, "firmware file unreadable");
            }
            r.put("url", "http://" + host + "/files/" + file);
            r.put("update", str(fw.get("update")));
            return r;
        }
        return reply(0, "no firmware for this device");
    }

    // ---------------------------------------------------------------- replies

    private static Map<String, Object> reply(int code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    /** page (from 1) of number items; an empty page after the first fails (code 0). */
    private static Map<String, Object> paged(List<Object> items, Map<String, String> p) {
        int page = Math.max(1, num(p.getOrDefault("page", "1")));
        int number = p.containsKey("number") ? Math.max(0, num(p.get("number"))) : 20;
        int from = (int) Math.min((long) (page - 1) * number, items.size());
        List<Object> part = items.subList(from, Math.min(from + number, items.size()));
        if (part.isEmpty() && page > 1) {
            Map<String, Object> r = reply(0, "no more data");
            r.put("num", 0);
            return r;
        }
        return numbered(reply(1, "ok"), part);
    }

    /** Puts the items under "0".."num-1" with "num". */
    private static Map<String, Object> numbered(Map<String, Object> r, List<Object> items) {
        r.put("num", items.size());
        for (int i = 0; i < items.size(); i++) {
            r.put("" + i, items.get(i));
        }
        return r;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!k.isEmpty()) {
                    out.put(k, v);
                }
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o)
                ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    private static int num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- JSON (objects, arrays, strings, numbers, true/false/null)

    private List<Map<String, Object>> readList(String name) throws IOException {
        File f = new File(folder, name);
        List<Map<String, Object>> out = new ArrayList<>();
        if (f.isFile()) {
            Object v = readJson(f);
            if (!(v instanceof List)) {
                throw new IOException(name + ": a JSON array expected");
            }
            for (Object o : (List<?>) v) {
                out.add(asMap(o));
            }
        }
        return out;
    }

    private static Object readJson(File f) throws IOException {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try {
            int[] at = {0};
            Object v = parse(s, at);
            if (skip(s, at) < s.length()) {
                throw new IllegalArgumentException("trailing text at " + at[0]);
            }
            return v;
        } catch (RuntimeException e) {
            throw new IOException(f + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) throws IOException {
        if (!(o instanceof Map)) {
            throw new IOException("a JSON object expected");
        }
        return (Map<String, Object>) o;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static Object parse(String s, int[] at) {
        char c = s.charAt(skip(s, at));
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            if (s.charAt(skip(s, at)) == '}') {
                at[0]++;
                return m;
            }
            while (true) {
                skip(s, at);
                String k = (String) parse(s, at);
                expect(s, at, ':');
                m.put(k, parse(s, at));
                if (s.charAt(skip(s, at)) == '}') {
                    at[0]++;
                    return m;
                }
                expect(s, at, ',');
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            if (s.charAt(skip(s, at)) == ']') {
                at[0]++;
                return l;
            }
            while (true) {
                l.add(parse(s, at));
                if (s.charAt(skip(s, at)) == ']') {
                    at[0]++;
                    return l;
                }
                expect(s, at, ',');
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch == '\\') {
                    ch = s.charAt(++at[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        int i = "bfnrt".indexOf(ch);
                        ch = i >= 0 ? "\b\f\n\r\t".charAt(i) : ch;
                    }
                }
                sb.append(ch);
            }
            at[0]++;
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String w = s.substring(start, at[0]);
        switch (w) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return null;
            default:
                return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        }
    }

    private static void expect(String s, int[] at, char c) {
        if (s.charAt(skip(s, at)) != c) {
            throw new IllegalArgumentException("'" + c + "' expected at " + at[0]);
        }
        at[0]++;
    }

    private static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v == null ? "null" : String.valueOf(v));
        }
    }
}
