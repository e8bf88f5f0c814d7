/*
 * The parent's screen: the parent web portal from the server in a WebView, opened with the parent
 * token. The page talks to the app through the JS bridge ParentPortalJsBridge (QR scan,
 * native voice recording, web logout) and the chrome client ParentPortalChromeClient (JS
 * alert/confirm dialogs, file chooser). A main-frame load error shows the error bar with retry and
 * a switch-account fallback. Switching account and web logout clear the parent token and finish,
 * so MainActivity.onParentPortalResult shows the login screen.
 */
package com.lanrarex.child;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanrarex.child.databinding.ActivityParentPortalBinding;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public final class ParentPortalActivity extends AppCompatActivity {
    /** The name the page calls the bridge by (window.ParentApp). */
    static final String JS_BRIDGE_NAME = "ParentApp";
    /** The portal page on the server; the parent token goes in its token parameter. */
    static final String PORTAL_PATH = "/parent/";

    ActivityParentPortalBinding binding;
    /** The page's pending file chooser; answered exactly once, then cleared. */
    ValueCallback<Uri[]> filePathCallback;
    MediaRecorder recorder;
    File recordingFile;
    private long recordingStartMs;

    @SuppressWarnings("unchecked")
    final ActivityResultLauncher<String> audioPermLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PortalResultCallback(this, 0));

    @SuppressWarnings("unchecked")
    final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PortalResultCallback(this, 1));

    @SuppressWarnings("unchecked")
    final ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PortalResultCallback(this, 2));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityParentPortalBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        WebView web = binding.webParentPortal;
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.parentWebLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.parentWebLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself failing shows the bar; a missing image or script does not.
                if (request.isForMainFrame()) {
                    binding.parentWebLoading.setVisibility(View.GONE);
                    binding.parentErrorBar.setVisibility(View.VISIBLE);
                }
            }
        });
        web.setWebChromeClient(new ParentPortalChromeClient(this));
        web.addJavascriptInterface(new ParentPortalJsBridge(this), JS_BRIDGE_NAME);
        binding.btnParentRetry.setOnClickListener(new PortalClickListener(this, 0));
        binding.btnParentSwitchFallback.setOnClickListener(new PortalClickListener(this, 1));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.webParentPortal.canGoBack()) binding.webParentPortal.goBack();
                else finish();
            }
        });
        web.loadUrl(portalUrl());
    }

    String portalUrl() {
        return ServerPrefs.INSTANCE.getServerUrl(this) + PORTAL_PATH + "?token=" + Uri.encode(ServerPrefs.INSTANCE.getParentToken(this));
    }

    @Override
    protected void onDestroy() {
        stopVoiceRecord(false);
        binding.webParentPortal.destroy();
        super.onDestroy();
    }

    /** Calls the page's function {@code fn} with the given JavaScript arguments. */
    void callPage(String fn, String args) {
        binding.webParentPortal.evaluateJavascript("window." + fn + " && " + fn + "(" + args + ")", null);
    }

    /** Ends the parent session and returns to MainActivity, which then shows the login. */
    void leavePortal() {
        ServerPrefs.INSTANCE.clearParentToken(this);
        setResult(RESULT_OK);
        finish();
    }

    // ------------------------------------------------------------------ voice recording for the page

    void startVoiceRecord() {
        stopVoiceRecord(false);
        File file = new File(getCacheDir(), "parent_rec_" + System.currentTimeMillis() + ".m4a");
        try {
            MediaRecorder mr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setAudioSamplingRate(22050);
            mr.setAudioEncodingBitRate(32000);
            mr.setMaxDuration(60000);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
            recorder = mr;
            recordingFile = file;
            recordingStartMs = SystemClock.elapsedRealtime();
            Toast.makeText(this, "正在录音…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            file.delete();
            callPage("onNativeVoiceError", JSONObject.quote("无法开启录音: " + e.getMessage()));
        }
    }

    /**
     * Stops the recording. With send, hands it to the page as a data URL with its length in
     * seconds (1..60); a recording under 128 bytes is too short and the page is told so. Without
     * send, the recording is discarded.
     */
    void stopVoiceRecord(boolean send) {
        MediaRecorder mr = recorder;
        File file = recordingFile;
        if (mr == null || file == null) return;
        recorder = null;
        recordingFile = null;
        int sec = (int) Math.max(1, Math.min(60, (SystemClock.elapsedRealtime() - recordingStartMs) / 1000L));
        boolean stopped;
        try {
            mr.stop();
            stopped = true;
        } catch (Exception e) {
            stopped = false;
        }
        mr.release();
        if (!send) {
            file.delete();
            return;
        }
        String data = null;
        try {
            if (stopped && file.length() >= 128) data = "data:audio/mp4;base64," + Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        } catch (Exception ignored) {
        } finally {
            file.delete();
        }
        if (data == null) callPage("onNativeVoiceError", JSONObject.quote("录音时间太短，请再录一次"));
        else callPage("onNativeVoiceRecord", JSONObject.quote(data) + "," + sec);
    }

    // ------------------------------------------------------------------ handlers for the listener classes

    /** Hides the error bar and loads the page again. */
    public static void onErrorRetryClick(ParentPortalActivity act, View v) {
        act.binding.parentErrorBar.setVisibility(View.GONE);
        act.binding.webParentPortal.reload();
    }

    public static void onSwitchAccountClick(ParentPortalActivity act, View v) {
        new AlertDialog.Builder(act)
                .setTitle("切换账号")
                .setMessage("退出家长账号并返回登录页？")
                .setPositiveButton("切换", new DialogClickListener(5, act))
                .setNegativeButton("取消", null)
                .show();
    }

    public static void onSwitchAccountConfirmed(ParentPortalActivity act, DialogInterface dialog, int which) {
        act.leavePortal();
    }

    public static void onAudioPermissionResult(ParentPortalActivity act, Boolean granted) {
        if (granted) act.startVoiceRecord();
        else act.callPage("onNativeVoiceError", JSONObject.quote("需要麦克风权限才能录音"));
    }

    /** Always answers the page's chooser, with null when nothing was picked, so it can open another. */
    public static void onFilePickerResult(ParentPortalActivity act, ActivityResult result) {
        ValueCallback<Uri[]> callback = act.filePathCallback;
        act.filePathCallback = null;
        // FileChooserParams.parseResult's rule, written out: only RESULT_OK with a picked Uri gives a file.
        Uri picked = result.getResultCode() == RESULT_OK && result.getData() != null ? result.getData().getData() : null;
        if (callback != null) callback.onReceiveValue(picked == null ? null : new Uri[]{picked});
    }

    public static void onQrScanResult(ParentPortalActivity act, ActivityResult result) {
        Intent data = result.getData();
        String text = data == null ? null : data.getStringExtra(QrScanActivity.EXTRA_QR_RESULT);
        if (result.getResultCode() == RESULT_OK && text != null) act.callPage("onNativeQrResult", JSONObject.quote(text));
    }

    boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
