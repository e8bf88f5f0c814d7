// Stand-in for the app's backend server, for local runs and tests: generated content (PNG, WAV,
// APK blob) and the "AI" texts, all computed from the request.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gen {
    private Gen() {}

    // ---------------------------------------------------------------- binary formats

    /** A size×size RGBA PNG: a filled disc of the given "#rrggbb" colour with two eyes. */
    static byte[] png(int size, String color) throws Exception {
        int rgb = Integer.parseInt(color.replace("#", ""), 16);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double c = size / 2.0, rad = size * 0.45, eye = size * 0.06;
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - c, dy = y + 0.5 - c;
                boolean inDisc = dx * dx + dy * dy <= rad * rad;
                boolean inEye = Math.hypot(Math.abs(dx) - size * 0.15, dy + size * 0.08) <= eye;
                if (!inDisc) { raw.write(255); raw.write(255); raw.write(255); raw.write(0); }
                else if (inEye) { raw.write(40); raw.write(40); raw.write(40); raw.write(255); }
                else { raw.write(r); raw.write(g); raw.write(b); raw.write(255); }
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        pngChunk(out, "IHDR", ihdr.array());
        pngChunk(out, "IDAT", z.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    static final int WAV_RATE = 16000;

    /**
     * 16-bit mono PCM WAV: one short tone per character (pitch from the code point), a pause for
     * spaces and punctuation. Length grows with the text.
     */
    static byte[] wav(String text) {
        List<short[]> parts = new ArrayList<>();
        text.codePoints().forEach(cp -> {
            boolean pause = Character.isWhitespace(cp) || !Character.isLetterOrDigit(cp);
            int n = WAV_RATE * (pause ? 120 : 180) / 1000;
            short[] s = new short[n];
            if (!pause) {
                double f = 220 + (cp % 24) * 18;
                int fade = WAV_RATE / 100;
                for (int i = 0; i < n; i++) {
                    double env = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
                    s[i] = (short) (Math.sin(2 * Math.PI * f * i / WAV_RATE) * 9000 * env);
                }
            }
            parts.add(s);
        });
        int samples = 0;
        for (short[] p : parts) samples += p.length;
        int dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (short[] p : parts) for (short v : p) b.putShort(v);
        return b.array();
    }

    /** A small zip standing in for the release APK; its bytes depend on the release record. */
    static byte[] apk(JSONObject release) throws Exception {
        // The zip holds only a README.txt text entry, with no AndroidManifest.xml or compiled
        // code, so unlike a real Android APK it cannot be installed on a device.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("README.txt");
            e.setTime(0);
            zip.putNextEntry(e);
            zip.write(("Stand-in APK for com.lanrarex.child " + release.optString("version_name") + " ("
                    + release.optLong("version_code") + ")\n" + release.optString("release_notes") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- "AI" texts

    /** Explains why the right option is right, quoting the child's wrong choice. */
    static String explain(String question, List<String> options, int answerIdx, String chosen, int age) {
        String right = options.get(answerIdx);
        StringBuilder sb = new StringBuilder();
        sb.append("我们再读一遍题目：「").append(question.trim()).append("」。");
        if (!chosen.isBlank() && !chosen.equals(right)) sb.append("你选了「").append(chosen).append("」，差一点点哦！");
        sb.append("正确答案是「").append(right).append("」");
        String arith = arithmetic(question);
        if (arith != null) sb.append("，因为 ").append(arith);
        sb.append("。");
        List<String> others = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) if (i != answerIdx) others.add("「" + options.get(i) + "」");
        if (!others.isEmpty()) sb.append("其他选项").append(String.join("、", others)).append("都和题目对不上。");
        sb.append(age <= 6 ? "慢慢来，你已经很棒啦！" : "记住题目里的关键词，下次一定能答对！");
        return sb.toString();
    }

    /** "3 + 4 = 7" for a question containing a simple a op b expression, else null. */
    private static String arithmetic(String q) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*([+\\-×x*÷/])\\s*(\\d+)").matcher(q);
        if (!m.find()) return null;
        long a = Long.parseLong(m.group(1)), b = Long.parseLong(m.group(3));
        String op = m.group(2);
        Long v = switch (op) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "×", "x", "*" -> a * b;
            default -> b != 0 && a % b == 0 ? a / b : null;
        };
        return v == null ? null : a + " " + op + " " + b + " = " + v;
    }

    /** Arithmetic questions sized to age and difficulty, avoiding the given texts. */
    static JSONArray quiz(int age, String difficulty, int count, Set<String> exclude, Random rnd) throws Exception {
        JSONArray out = new JSONArray();
        int max = switch (difficulty) { case "easy" -> 10; case "hard" -> 100; default -> 20; } + Math.max(0, age - 6) * 5;
        for (int tries = 0; out.length() < count && tries < 200; tries++) {
            int a = 1 + rnd.nextInt(max), b = 1 + rnd.nextInt(max);
            String op;
            int ans;
            int kind = difficulty.equals("hard") ? rnd.nextInt(3) : rnd.nextInt(2);
            if (kind == 2) { a = 2 + rnd.nextInt(8); b = 2 + rnd.nextInt(8); op = "×"; ans = a * b; }
            else if (kind == 1) { if (b > a) { int t = a; a = b; b = t; } op = "-"; ans = a - b; }
            else { op = "+"; ans = a + b; }
            String q = a + " " + op + " " + b + " 等于多少？";
            if (exclude.contains(q)) continue;
            exclude.add(q);
            List<Integer> opts = new ArrayList<>(List.of(ans));
            while (opts.size() < 3) {
                int d = ans + rnd.nextInt(7) - 3;
                if (d >= 0 && !opts.contains(d)) opts.add(d);
            }
            Collections.shuffle(opts, rnd);
            JSONArray o = new JSONArray();
            for (int v : opts) o.put(String.valueOf(v));
            out.put(new JSONObject().put("category", "AI趣题").put("question", q).put("options", o)
                    .put("answer_idx", opts.indexOf(ans)).put("difficulty", difficulty)
                    .put("explain", a + " " + op + " " + b + " = " + ans + "，算一算就知道啦！"));
        }
        return out;
    }

    /** A one-line growth-diary caption built from the polaroid's own data. */
    static String caption(String childName, JSONObject pol, Random rnd) {
        String pet = pol.optString("pet_name", "小伙伴");
        String stage = Store.LEVEL_NAMES[Math.max(0, Math.min(5, pol.optInt("pet_lv")))];
        String note = pol.optString("note", "").trim();
        String date = pol.optString("photo_date", "");
        String[] tpl = {
                "%s和%s（%s）在%s留下了合影%s",
                "%s，%s陪着你（%s阶段），%s这一天真值得纪念%s",
                "%s和%s一起长大：%s的小伙伴，%s的笑脸%s",
        };
        String tail = note.isEmpty() ? "！" : "——「" + note + "」";
        return String.format(tpl[rnd.nextInt(tpl.length)], childName, pet, stage, date, tail);
    }
}
