// Stand-in for the app's backend server, for local runs and tests: the dino word game package
// (versions from the seed's dino_word_versions; each package is a zip generated from its record).
package stubserver;

import static stubserver.StubServer.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class DinoApi {
    /** Placeholder art: a 1×1 lossless WebP, inlined as a data URI so the app's optimizer extracts it. */
    private static final String DINO_WEBP = "UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==";
    private final Store store;

    DinoApi(Store store) {
        this.store = store;
    }

    private JSONObject latest() {
        JSONObject latest = null;
        for (JSONObject v : store.table("dino_word_versions"))
            if (latest == null || v.optInt("version") > latest.optInt("version")) latest = v;
        if (latest == null) throw fail(404, "暂无单词游戏");
        return latest;
    }

    /** GET /api/app/dino-word/version → {version, notes, file_size, download_url}. */
    JSONObject version(Req r) throws Exception {
        JSONObject v = latest();
        int n = v.optInt("version");
        return new JSONObject().put("version", n).put("notes", v.optString("notes"))
                .put("file_size", pack(v).length).put("download_url", "/api/app/dino-word/package?version=" + n);
    }

    /** GET /api/app/dino-word/package?version=N (default latest) → application/zip holding index.html. */
    Reply pack(Req r) throws Exception {
        String want = r.q("version", "");
        JSONObject v = want.isEmpty() ? latest() : null;
        for (JSONObject row : store.table("dino_word_versions"))
            if (v == null && String.valueOf(row.optInt("version")).equals(want)) v = row;
        if (v == null) throw fail(404, "没有这个版本的单词游戏");
        return new Reply(200, "application/zip", pack(v));
    }

    private static byte[] pack(JSONObject v) throws Exception {
        JSONArray words = v.optJSONArray("words");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>恐龙单词</title></head><body>\n"
                + "<h1>恐龙单词 第" + v.optInt("version") + "版</h1>\n"
                + "<img id=\"dino\" width=\"96\" height=\"96\" src=\"data:image/webp;base64," + DINO_WEBP + "\">\n"
                + "<p id=\"word\"></p><button onclick=\"next()\">下一个</button>\n"
                + "<button onclick=\"DinoNav.backToDiscover()\">返回</button>\n"
                + "<script>var words=" + (words == null ? "[]" : words.toString()) + ",i=-1;"
                + "function next(){i=(i+1)%words.length;document.getElementById('word').textContent=words[i];}next();</script>\n"
                + "</body></html>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
