// Stand-in for the app's backend server, for local runs and tests: HTTP plumbing, routing, auth,
// login, app update and media.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

/**
 * Serves the API of notes/ServerApi.md on 127.0.0.1 from an in-memory {@link Store} seeded from
 * {@code /stubserver/seed.json}. Start with {@link #start(int)}; {@link #main} runs it alone.
 */
public final class StubServer {

    // ---------------------------------------------------------------- request plumbing

    /** One parsed request; {@code me} is the caller's record once authenticated. */
    static final class Req {
        String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        JSONObject body = new JSONObject();
        String[] params = new String[0];
        String token, role, id;
        JSONObject me;

        String q(String k, String def) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        /** The request's yyyy-MM-dd date (query or body), else the server's today. */
        String date() {
            String d = query.containsKey("date") ? query.get("date") : body.optString("date", "");
            return d != null && d.matches("\\d{4}-\\d{2}-\\d{2}") ? d : Store.today();
        }
    }

    /** Thrown by handlers; becomes {@code {"error": message}} with the status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static ApiError fail(int status, String message) {
        return new ApiError(status, message);
    }

    /** A non-JSON reply. */
    record Reply(int status, String type, byte[] body) {}

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final int OPEN = 0, ANY_ROLE = 1, CHILD = 2;

    private record Route(String method, Pattern path, int auth, Handler handler) {}

    // ---------------------------------------------------------------- server

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        ChildApi child = new ChildApi(store);
        SocialApi social = new SocialApi(store);
        child.social = social;
        MainApi main = new MainApi(store, child);
        LetterApi letters = new LetterApi(store);
        DinoApi dino = new DinoApi(store);
        ChallengeApi challenges = new ChallengeApi(store);
        HealthApi health = new HealthApi(store);

        route("POST", "/api/auth/login", OPEN, r -> login(r, null));
        route("POST", "/api/child/login", OPEN, r -> login(r, "child"));
        route("POST", "/api/parent/login", OPEN, r -> login(r, "parent"));
        route("POST", "/api/auth/logout", ANY_ROLE, this::logout);
        route("POST", "/api/child/logout", ANY_ROLE, this::logout);
        route("GET", "/api/app/version", OPEN, this::appVersion);
        route("GET", "/api/app/latest.apk", OPEN, r -> media("/api/app/latest.apk"));
        route("GET", "/media/.+", OPEN, r -> media(r.path));

        route("GET", "/api/child/state", CHILD, child::state);
        route("POST", "/api/child/adopt", CHILD, child::adopt);
        route("POST", "/api/child/starter-pet", CHILD, child::starterPet);
        route("POST", "/api/child/companion", CHILD, child::companion);
        route("PATCH", "/api/child/pet-name", CHILD, child::petName);
        route("POST", "/api/child/polaroid", CHILD, child::polaroid);
        route("POST", "/api/child/ai/polaroid-caption", CHILD, child::polaroidCaption);
        route("GET", "/api/child/questions", CHILD, child::questions);
        route("POST", "/api/child/adventure-win", CHILD, child::adventureWin);
        route("POST", "/api/child/ai/quiz-explain", CHILD, child::quizExplain);
        route("POST", "/api/child/ai/quiz-generate", CHILD, child::quizGenerate);
        route("POST", "/api/child/ai/tts", CHILD, this::tts);
        route("POST", "/api/child/checkin", CHILD, main::checkin);
        route("POST", "/api/child/checkin-photo", CHILD, main::checkinPhoto);
        route("POST", "/api/child/checkin/undo", CHILD, main::undo);
        route("POST", "/api/child/avatar", CHILD, main::avatar);
        route("POST", "/api/child/mute", CHILD, main::mute);
        route("POST", "/api/child/ai/pet-chat", CHILD, main::petChat);
        route("GET", "/api/app/changelog", OPEN, main::changelog);
        route("GET", "/api/app/dino-word/version", OPEN, dino::version);
        route("GET", "/api/app/dino-word/package", OPEN, dino::pack);

        route("GET", "/api/child/friends", CHILD, social::overview);
        route("GET", "/api/child/friends/lookup", CHILD, social::lookup);
        route("POST", "/api/child/friends/request", CHILD, social::request);
        route("POST", "/api/child/friends/requests/respond", CHILD, social::respond);
        route("POST", "/api/child/friends/code/reset", CHILD, social::resetCode);
        route("DELETE", "/api/child/friends/([^/]+)", CHILD, social::removeFriend);
        route("POST", "/api/child/groups", CHILD, social::createGroup);
        route("GET", "/api/child/groups/([^/]+)", CHILD, social::groupInfo);
        route("DELETE", "/api/child/groups/([^/]+)", CHILD, social::deleteGroup);
        route("POST", "/api/child/groups/([^/]+)/leave", CHILD, social::leaveGroup);
        route("POST", "/api/child/groups/([^/]+)/members", CHILD, social::addMembers);
        route("GET", "/api/child/chat/messages", CHILD, social::messages);
        route("POST", "/api/child/chat/messages", CHILD, social::send);
        route("GET", "/api/child/letters", CHILD, letters::list);
        route("POST", "/api/child/letters", CHILD, letters::send);
        route("POST", "/api/child/letters/([^/]+)/read", CHILD, letters::read);
        route("GET", "/api/child/challenges", CHILD, challenges::list);
        route("POST", "/api/child/challenges/([^/]+)/claim", CHILD, challenges::claim);
        route("POST", "/api/child/badges/([^/]+)/equip", CHILD, challenges::equip);
        route("GET", "/api/child/health", CHILD, health::overview);
        route("POST", "/api/child/health/records", CHILD, health::add);
        route("PUT", "/api/child/health/records/([^/]+)", CHILD, health::update);
        route("DELETE", "/api/child/health/records/([^/]+)", CHILD, health::delete);
        route("GET", "/api/child/checkin-history", CHILD, new HistoryApi(store)::history);
        route("GET", "/api/child/timetable", CHILD, new TimetableApi(store)::list);
        route("PUT", "/api/child/timetable", CHILD, new TimetableApi(store)::save);
        route("GET", "/parent/", OPEN, new PortalApi(store)::page);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8, run -> {
            Thread t = new Thread(run, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    private void route(String method, String path, int auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(path), auth, h));
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(Store.fromSeed(), port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server running at " + s.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- dispatch

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (ApiError e) {
            reply = json(e.status, jsonError(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, jsonError("服务器出错了：" + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject jsonError(String msg) {
        try {
            return new JSONObject().put("error", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        byte[] raw = Store.readAll(ex.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty() && !text.startsWith("{")) throw fail(400, "请求内容不是 JSON 对象");
        if (!text.isEmpty()) {
            try {
                r.body = new JSONObject(text);
            } catch (Exception e) {
                throw fail(400, "请求内容不是有效的 JSON");
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();

        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(r.method)) continue;
            r.params = new String[m.groupCount()];
            for (int i = 0; i < m.groupCount(); i++) r.params[i] = m.group(i + 1);
            synchronized (store) {
                if (rt.auth != OPEN) authenticate(r, rt.auth);
                Object out = rt.handler.handle(r);
                return out instanceof Reply rep ? rep : json(200, (JSONObject) out);
            }
        }
        throw pathKnown ? fail(405, "不支持的请求方法") : fail(404, "接口不存在：" + r.path);
    }

    private void authenticate(Req r, int level) throws Exception {
        String[] s = r.token == null ? null : store.sessions.get(r.token);
        if (s == null) throw fail(401, "登录已过期，请重新登录");
        r.role = s[0];
        r.id = s[1];
        r.me = store.person(r.role, r.id);
        if (r.me == null) throw fail(401, "登录已过期，请重新登录");
        if (level == CHILD && !r.role.equals("child")) throw fail(403, "请使用孩子账号登录");
        r.me.put("last_active_at", System.currentTimeMillis());
    }

    static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- login

    /**
     * {username, password} → {token, role, name, avatar_idx, avatar_url, family, child|parent}.
     * {@code onlyRole} restricts the role for the /api/child/login and /api/parent/login aliases.
     */
    private JSONObject login(Req r, String onlyRole) throws Exception {
        String user = r.body.optString("username", "").trim();
        String pass = r.body.optString("password", "");
        if (user.isEmpty() || pass.isEmpty()) throw fail(400, "请输入账号和密码");
        String role = null;
        JSONObject acct = null;
        for (String t : new String[]{"child", "parent"}) {
            if (onlyRole != null && !onlyRole.equals(t)) continue;
            JSONObject found = store.first(t.equals("child") ? "children" : "parents",
                    a -> a.optString("username").equalsIgnoreCase(user));
            if (found != null) { role = t; acct = found; break; }
        }
        if (acct == null || !acct.optString("password").equals(pass)) throw fail(401, "账号或密码错误");
        String token = store.token();
        store.sessions.put(token, new String[]{role, acct.optString("id")});
        acct.put("last_active_at", System.currentTimeMillis());
        JSONObject fam = store.byId("families", acct.optString("family_id"));
        JSONObject profile = new JSONObject().put("id", acct.optString("id")).put("name", acct.optString("name"))
                .put("username", acct.optString("username")).put("avatar_idx", acct.optInt("avatar_idx"))
                .put("avatar_url", acct.optString("avatar_url", ""));
        if (role.equals("child")) profile.put("age", acct.optInt("age", 7));
        else profile.put("role_label", acct.optString("role_label", "家长"));
        return new JSONObject().put("token", token).put("role", role)
                .put("name", acct.optString("name")).put("username", acct.optString("username"))
                .put("avatar_idx", acct.optInt("avatar_idx")).put("avatar_url", acct.optString("avatar_url", ""))
                .put("family", new JSONObject().put("id", fam == null ? "" : fam.optString("id"))
                        .put("name", fam == null ? "" : fam.optString("name")))
                .put(role, profile);
    }

    private JSONObject logout(Req r) throws Exception {
        store.sessions.remove(r.token);
        return new JSONObject().put("ok", true);
    }

    // ---------------------------------------------------------------- app update, media, speech

    private JSONObject appVersion(Req r) throws Exception {
        long current;
        try {
            current = Long.parseLong(r.q("currentVersionCode", "0"));
        } catch (NumberFormatException e) {
            current = 0;
        }
        JSONObject latest = null;
        for (JSONObject rel : store.table("releases"))
            if (latest == null || rel.optLong("version_code") > latest.optLong("version_code")) latest = rel;
        if (latest == null || latest.optLong("version_code") <= current) return new JSONObject().put("hasUpdate", false);
        JSONObject rel = new JSONObject();
        for (String k : new String[]{"id", "version_code", "version_name", "release_notes", "force_update",
                "file_name", "file_size", "sha256", "download_url"}) rel.put(k, latest.opt(k));
        return new JSONObject().put("hasUpdate", true).put("forceUpdate", latest.optBoolean("force_update")).put("release", rel);
    }

    private Reply media(String path) {
        Store.Blob b = store.media.get(path);
        if (b == null) throw fail(404, "文件不存在");
        return new Reply(200, b.type(), b.bytes());
    }

    /** {text} → a WAV whose length follows the text. */
    private Reply tts(Req r) {
        String text = r.body.optString("text", "").trim();
        if (text.isEmpty()) throw fail(400, "朗读内容为空");
        if (text.length() > 500) throw fail(400, "朗读内容太长啦");
        return new Reply(200, "audio/wav", Gen.wav(text));
    }
}
