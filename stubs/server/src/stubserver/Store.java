// Stand-in for the app's backend server, for local runs and tests: the in-memory data store.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables of JSON records (one per seed key, e.g. "children", "pets", "messages"), keyed by the
 * same snake_case field names the API sends, plus sessions and media blobs. Not thread-safe: the
 * server serialises all data access on this object.
 */
final class Store {
    static final String SEED_RESOURCE = "/stubserver/seed.json";
    static final String SEED_FILE = "stubs/server/data/stubserver/seed.json";

    /** A served file: bytes plus content type. */
    record Blob(String type, byte[] bytes) {}

    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    final Map<String, Blob> media = new LinkedHashMap<>();
    /** token → {role, account id} */
    final Map<String, String[]> sessions = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    private int idCounter = 1000;
    private long lastTs;

    // ---------------------------------------------------------------- seed

    static Store fromSeed() throws Exception {
        String text;
        try (InputStream in = Store.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            else if (Files.exists(Path.of(SEED_FILE))) text = Files.readString(Path.of(SEED_FILE));
            else throw new IllegalStateException("seed not found: classpath " + SEED_RESOURCE + " or " + SEED_FILE);
        }
        return new Store(new JSONObject(text));
    }

    Store(JSONObject seed) throws Exception {
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray arr = seed.optJSONArray(name);
            if (arr == null) continue; // "_comment" and similar
            List<JSONObject> rows = table(name);
            for (int i = 0; i < arr.length(); i++) rows.add(resolveRelative(arr.getJSONObject(i)));
        }
        lastTs = System.currentTimeMillis();
        // Pictures named by a colour in the seed become generated PNGs at stable URLs.
        for (JSONObject c : table("children")) seedPicture(c, "avatar_color", "avatar_url", "/media/avatars/" + c.optString("id") + ".png", 96);
        for (JSONObject p : table("parents")) seedPicture(p, "avatar_color", "avatar_url", "/media/avatars/" + p.optString("id") + ".png", 96);
        for (JSONObject t : table("tasks")) seedPicture(t, "icon_color", "icon_url", "/media/icons/" + t.optString("id") + ".png", 64);
        for (JSONObject l : table("logs")) seedPicture(l, "photo_color", "photo_url", "/media/photos/" + l.optString("id") + ".png", 160);
        for (JSONObject r : table("releases")) {
            byte[] apk = Gen.apk(r);
            media.put("/api/app/latest.apk", new Blob("application/vnd.android.package-archive", apk));
            r.put("file_size", apk.length).put("sha256", Gen.sha256(apk)).put("download_url", "/api/app/latest.apk");
        }
    }

    private void seedPicture(JSONObject rec, String colorKey, String urlKey, String url, int size) throws Exception {
        String color = rec.optString(colorKey, "");
        if (color.isEmpty()) return;
        media.put(url, new Blob("image/png", Gen.png(size, color)));
        rec.put(urlKey, url);
    }

    private static final Pattern REL = Pattern.compile("@([+-]?\\d+)([dm])");

    /** Seed values like "@-2d" (two days ago) or "@-30m" become dates, or epoch ms in *_at fields. */
    private static JSONObject resolveRelative(JSONObject rec) throws JSONException {
        List<String> keys = new ArrayList<>();
        rec.keys().forEachRemaining(keys::add);
        for (String k : keys) {
            Object v = rec.get(k);
            if (!(v instanceof String s)) continue;
            Matcher m = REL.matcher(s);
            if (!m.matches()) continue;
            long n = Long.parseLong(m.group(1));
            boolean days = m.group(2).equals("d");
            if (k.endsWith("_at")) rec.put(k, System.currentTimeMillis() + n * (days ? 86_400_000L : 60_000L));
            else rec.put(k, LocalDate.now().plusDays(days ? n : 0).toString());
        }
        return rec;
    }

    // ---------------------------------------------------------------- generic table access

    List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JSONObject byId(String table, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JSONObject r : table(table)) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(table)) if (p.test(r)) out.add(r);
        return out;
    }

    List<JSONObject> where(String table, String key, String value) {
        return where(table, r -> value.equals(r.optString(key)));
    }

    JSONObject first(String table, Predicate<JSONObject> p) {
        for (JSONObject r : table(table)) if (p.test(r)) return r;
        return null;
    }

    JSONObject insert(String table, JSONObject rec) throws JSONException {
        if (!rec.has("id")) rec.put("id", newId(table.substring(0, 1)));
        if (!rec.has("created_at")) rec.put("created_at", now());
        table(table).add(rec);
        return rec;
    }

    String newId(String prefix) {
        return prefix + (++idCounter);
    }

    /** Strictly increasing epoch ms, so `after=` polling never skips a message. */
    long now() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- people and relations

    /** "child" or "parent" record by type and id. */
    JSONObject person(String type, String id) {
        return byId("parent".equals(type) ? "parents" : "children", id);
    }

    static String key(String type, String id) {
        return type + ":" + id;
    }

    /** Family members of a person (children and parents), excluding the person. */
    List<String[]> familyOf(String type, String id) {
        List<String[]> out = new ArrayList<>();
        JSONObject me = person(type, id);
        if (me == null) return out;
        String fam = me.optString("family_id");
        for (JSONObject p : where("parents", "family_id", fam))
            if (!(type.equals("parent") && p.optString("id").equals(id))) out.add(new String[]{"parent", p.optString("id")});
        for (JSONObject c : where("children", "family_id", fam))
            if (!(type.equals("child") && c.optString("id").equals(id))) out.add(new String[]{"child", c.optString("id")});
        return out;
    }

    boolean sameFamily(String typeA, String idA, String typeB, String idB) {
        JSONObject a = person(typeA, idA), b = person(typeB, idB);
        return a != null && b != null && a.optString("family_id").equals(b.optString("family_id"));
    }

    JSONObject friendship(String childA, String childB) {
        return first("friendships", f -> (f.optString("child_a").equals(childA) && f.optString("child_b").equals(childB))
                || (f.optString("child_a").equals(childB) && f.optString("child_b").equals(childA)));
    }

    /** True when the two may chat and group together: family members, or befriended children. */
    boolean canTalk(String typeA, String idA, String typeB, String idB) {
        if (person(typeA, idA) == null || person(typeB, idB) == null) return false;
        if (typeA.equals(typeB) && idA.equals(idB)) return false;
        if (sameFamily(typeA, idA, typeB, idB)) return true;
        return typeA.equals("child") && typeB.equals("child") && friendship(idA, idB) != null;
    }

    // ---------------------------------------------------------------- pets and levels

    static final int[] LEVEL_XP = {0, 10, 30, 60, 120, 200};
    static final String[] LEVEL_NAMES = {"一颗蛋", "破壳啦", "幼年体", "少年体", "成年体", "守护兽"};

    static int levelForXp(int xp) {
        int lv = 0;
        for (int i = 0; i < LEVEL_XP.length; i++) if (xp >= LEVEL_XP[i]) lv = i;
        return lv;
    }

    List<JSONObject> petsOf(String childId) {
        return where("pets", "child_id", childId);
    }

    /** Same rule as GrowthMeta.findActivePet: is_active, else active_pet_id, else the first pet. */
    JSONObject activePet(JSONObject child) {
        List<JSONObject> pets = petsOf(child.optString("id"));
        for (JSONObject p : pets) if (p.optBoolean("is_active")) return p;
        for (JSONObject p : pets) if (p.optString("id").equals(child.optString("active_pet_id"))) return p;
        return pets.isEmpty() ? null : pets.get(0);
    }

    String defaultPetName(JSONObject child, String speciesId) {
        JSONObject sp = byId("species", speciesId);
        String spName = sp == null ? "小团子" : sp.optString("name", "小团子");
        String cn = child.optString("name", "").trim();
        return cn.isEmpty() ? spName : cn + "的" + spName;
    }

    /** Adds growth points to the child and its active pet. */
    void addXp(JSONObject child, int pts) throws JSONException {
        child.put("xp", child.optInt("xp") + pts);
        JSONObject pet = activePet(child);
        if (pet != null) {
            int xp = pet.optInt("xp") + pts;
            pet.put("xp", xp).put("level", levelForXp(xp));
        }
    }
}
