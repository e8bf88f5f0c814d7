/*
 * Hosts a full-screen chat with one peer. onCreate reads the peer from the launching Intent,
 * filling in defaults for absent extras, then builds a ChildChatPaneController over the chat pane
 * and opens that peer. The controller's microphone, camera, gallery and photo requests go out
 * through result launchers held as fields, and their results flow back into the controller. The
 * lifecycle methods keep the controller's active state and message fetching in step, and width
 * limits are reapplied on configuration changes.
 */
package com.lanrarex.child;

import android.Manifest;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.text.StringsKt;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lanrarex.child.databinding.ActivityChatBinding;

/**
 * 子端与好友/群的全屏聊天，承载可复用的 ChildChatPaneController。
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * Keys a caller puts on the Intent. Only the peer id decides whether the chat opens at all;
     * the other extras fall back to defaults in onCreate.
     */
    public static final String EXTRA_PEER_TYPE = "extra_peer_type";
    public static final String EXTRA_PEER_ID = "extra_peer_id";
    public static final String EXTRA_PEER_NAME = "extra_peer_name";
    public static final String EXTRA_PEER_GROUP = "extra_peer_group";
    public static final String EXTRA_PEER_ROLE = "extra_peer_role";
    public static final String EXTRA_PEER_AVATAR_IDX = "extra_peer_avatar_idx";
    public static final String EXTRA_PEER_AVATAR_URL = "extra_peer_avatar_url";
    public static final String EXTRA_PEER_ONLINE = "extra_peer_online";

    private ActivityChatBinding binding;
    private ApiClient api;
    private NativeSoundEngine sound;
    private ChildChatPaneController controller;

    /**
     * Launchers are registered while the activity is constructed, because
     * registerForActivityResult must be called before the activity starts. Each ChatActivityCallback
     * casts the untyped result and forwards it to controller, which is read when the result arrives.
     */
    private final ActivityResultLauncher<String> audioPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ChatActivityCallback(this, 0));
    private final ActivityResultLauncher<String> cameraPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ChatActivityCallback(this, 1));
    private final ActivityResultLauncher<String> galleryImgLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ChatActivityCallback(this, 2));
    /**
     * This result only reports whether a photo was taken. The target Uri comes from the controller
     * through the capture callback passed in onCreate.
     */
    private final ActivityResultLauncher<Uri> cameraPhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), new ChatActivityCallback(this, 3));

    static void dispatchAudioPermission(ChatActivity host, boolean granted) {
        host.controller.onAudioPermissionResult(granted);
    }

    static void dispatchCameraPermission(ChatActivity host, boolean granted) {
        host.controller.onCameraPermissionResult(granted);
    }

    static void dispatchGalleryImage(ChatActivity host, Uri uri) {
        host.controller.onImagePicked(uri);
    }

    static void dispatchCameraCaptured(ChatActivity host, boolean taken) {
        host.controller.onCameraCaptured(taken);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = new ApiClient(this);
        sound = new NativeSoundEngine(this);

        // Absent string extras become defaults instead of null, so openPeer always receives
        // non-null strings. The avatar index defaults to 0 and online defaults to false.
        String peerType = getIntent().getStringExtra(EXTRA_PEER_TYPE);
        if (peerType == null) peerType = "child";
        String peerId = getIntent().getStringExtra(EXTRA_PEER_ID);
        if (peerId == null) peerId = "";
        String peerName = getIntent().getStringExtra(EXTRA_PEER_NAME);
        if (peerName == null) peerName = "好友";
        String peerGroup = getIntent().getStringExtra(EXTRA_PEER_GROUP);
        if (peerGroup == null) peerGroup = "朋友";
        String peerRole = getIntent().getStringExtra(EXTRA_PEER_ROLE);
        if (peerRole == null) peerRole = "";
        int peerAvatarIdx = getIntent().getIntExtra(EXTRA_PEER_AVATAR_IDX, 0);
        String peerAvatarUrl = getIntent().getStringExtra(EXTRA_PEER_AVATAR_URL);
        if (peerAvatarUrl == null) peerAvatarUrl = "";
        boolean peerOnline = getIntent().getBooleanExtra(EXTRA_PEER_ONLINE, false);

        // A blank peer id closes the activity before any controller is built or any peer is
        // opened.
        if (StringsKt.isBlank(peerId)) {
            finish();
            return;
        }

        // The tenth argument, onMessagesChanged, is the Kotlin default: a no-op.
        controller = new ChildChatPaneController(
                this,
                binding.chatPane,
                api,
                sound,
                () -> {
                    // Each callback only launches a request and returns Unit. The outcome
                    // reaches the controller later through the matching launcher field.
                    audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    return Unit.INSTANCE;
                },
                () -> {
                    cameraPermLauncher.launch(Manifest.permission.CAMERA);
                    return Unit.INSTANCE;
                },
                () -> {
                    galleryImgLauncher.launch("image/*");
                    return Unit.INSTANCE;
                },
                uri -> {
                    cameraPhotoLauncher.launch(uri);
                    return Unit.INSTANCE;
                },
                () -> {
                    // This callback and the one after the no-op both close the activity.
                    finish();
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE,
                () -> {
                    finish();
                    return Unit.INSTANCE;
                });
        controller.setBackButtonVisible(true);
        controller.openPeer(peerType, peerId, peerName, peerGroup, peerRole, peerAvatarIdx, peerAvatarUrl, peerOnline);

        applyResponsiveLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the activity handles the change itself; a recreated activity gets
        // its layout from onCreate.
        applyResponsiveLayout();
    }

    private void applyResponsiveLayout() {
        ResponsiveUi ui = ResponsiveUi.INSTANCE;
        ResponsiveUi.Metrics metrics = ui.metrics(this);
        // Desktop split is checked before tablet: split gives 960, a tablet without split gives
        // 720, and anything else gives 1200.
        int maxWidth = metrics.isDesktopSplit() ? 960 : metrics.isTablet() ? 720 : 1200;
        // All four bars get the same width cap and 24 margin, so the header, message list,
        // recording bar and input bar stay in one centred column.
        ui.applyCenteredMaxWidth(this, binding.chatPane.chatTopBar, maxWidth, 24);
        ui.applyCenteredMaxWidth(this, binding.chatPane.chatScroll, maxWidth, 24);
        ui.applyCenteredMaxWidth(this, binding.chatPane.voiceRecordingBar, maxWidth, 24);
        ui.applyCenteredMaxWidth(this, binding.chatPane.chatInputBar, maxWidth, 24);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is marked active before fetching, and fetchMessages(true) runs on every
        // return to the foreground, not only the first.
        controller.setActive(true);
        controller.fetchMessages(true);
    }

    @Override
    public void onPause() {
        // The controller is paused before super.onPause, the reverse of onResume, which calls
        // super first.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A blank peer id finishes onCreate before the controller is built.
        if (controller != null) controller.onDestroy();
        super.onDestroy();
    }
}
