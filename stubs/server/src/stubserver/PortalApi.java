// Stand-in for the app's backend server, for local runs and tests: the parent portal page that
// ParentPortalActivity loads in its WebView, in its plainest working form.
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class PortalApi {
    private final Store store;

    PortalApi(Store store) {
        this.store = store;
    }

    /**
     * GET /parent/?token=&lt;parent token&gt; → an HTML page for the logged-in parent: family, the
     * family's children, and buttons that call the app's bridge {@code ParentApp} (scanQrCode,
     * startNativeVoiceRecord, stopNativeVoiceRecord(send), webLogout), a file input, and the
     * callbacks the app answers through (onNativeQrResult, onNativeVoiceRecord, onNativeVoiceError).
     * An unknown token or a child's token gets a 401 page whose only button logs out.
     */
    Reply page(Req r) throws Exception {
        String[] s = store.sessions.get(r.q("token", ""));
        JSONObject me = s == null || !s[0].equals("parent") ? null : store.person("parent", s[1]);
        if (me == null) return html(401, "<h3>登录已过期，请重新登录</h3>"
                + "<button id=\"btnLogout\" onclick=\"ParentApp.webLogout()\">重新登录</button>");
        JSONObject fam = store.byId("families", me.optString("family_id"));
        StringBuilder kids = new StringBuilder();
        for (JSONObject c : store.where("children", "family_id", me.optString("family_id")))
            kids.append("<li>").append(esc(c.optString("name"))).append(" · ").append(c.optInt("age"))
                    .append("岁 · 经验 ").append(c.optInt("xp")).append("</li>");
        return html(200, "<h3 id=\"parentName\">" + esc(me.optString("name")) + "（" + esc(me.optString("role_label", "家长"))
                + "）</h3><p id=\"familyName\">" + esc(fam == null ? "" : fam.optString("name")) + "</p><ul id=\"children\">" + kids + "</ul>"
                + "<button id=\"btnScan\" onclick=\"ParentApp.scanQrCode()\">扫一扫</button><p id=\"qrResult\"></p>"
                + "<button id=\"btnRecStart\" onclick=\"ParentApp.startNativeVoiceRecord()\">开始录音</button>"
                + "<button id=\"btnRecSend\" onclick=\"ParentApp.stopNativeVoiceRecord(true)\">停止并使用</button>"
                + "<button id=\"btnRecCancel\" onclick=\"ParentApp.stopNativeVoiceRecord(false)\">取消录音</button>"
                + "<audio id=\"voice\" controls></audio>"
                + "<input id=\"file\" type=\"file\" accept=\"image/*\" onchange=\"document.getElementById('fileName').textContent=this.files[0].name\"><p id=\"fileName\"></p>"
                + "<button id=\"btnLogout\" onclick=\"if (confirm('确定退出家长账号吗？')) ParentApp.webLogout()\">退出登录</button>"
                + "<script>"
                + "function onNativeQrResult(text){document.getElementById('qrResult').textContent=text;}"
                + "function onNativeVoiceRecord(dataUrl,sec){document.getElementById('voice').src=dataUrl;}"
                + "function onNativeVoiceError(msg){alert(msg);}"
                + "</script>");
    }

    private static Reply html(int status, String body) {
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>家长中心</title></head><body>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
