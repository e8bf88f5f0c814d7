/*
 * Hosts the child's messages pane inside a screen and connects that pane's controller to Android
 * result launchers, a sound engine and an API client. onCreate builds the binding, ApiClient and
 * NativeSoundEngine, then hands them to a ChildMessagesTabController along with local callback
 * objects that fire the five launchers. Launcher results come back through the static deliver
 * methods to the private handlers, and each handler forwards to the controller. The lifecycle
 * overrides relay pause, resume, configuration changes, back presses and destruction to the
 * controller. Every use of controller assumes onCreate has already assigned it.
 */
package com.lanrarex.child;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lanrarex.child.databinding.ActivityFriendsBinding;
import com.lanrarex.child.databinding.ViewMessagesPaneBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FriendsActivity extends AppCompatActivity {
    /**
     * Holds no state; its public constructor ignores its DefaultConstructorMarker argument, and null is passed here.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Intent extra key read once in onCreate; when the extra is absent the pane opens in "chat"
     * mode.
     */
    public static final String EXTRA_INITIAL_MODE = "initial_mode";

    private ActivityFriendsBinding binding;
    private ApiClient api;
    private NativeSoundEngine sound;
    private ChildMessagesTabController controller;

        /**
         * Set only by ChangedStateAction and never cleared, so once true the back handler calls
         * setResult(RESULT_OK) again before finishing.
         */
        private boolean hasChangedState = false;

    /**
     * Field initializers run during construction, so all five launchers exist before onCreate
     * builds the callbacks that fire them; FriendsCallback indexes 0 to 4 give each launcher its
     * own result path.
     */
    private final ActivityResultLauncher<String> audioPermLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new FriendsCallback(this, 0));

    private final ActivityResultLauncher<String> cameraPermLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new FriendsCallback(this, 1));

    private final ActivityResultLauncher<String> galleryImgLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new FriendsCallback(this, 2));

    private final ActivityResultLauncher<Uri> cameraPhotoLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new FriendsCallback(this, 3));

    private final ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FriendsCallback(this, 4));

    // Static entry points that forward launcher results to the private handlers below.
    public static void deliverQrScanResult(FriendsActivity activity, ActivityResult res) {
        qrScanResult(activity, res);
    }

    public static void deliverAudioPermissionResult(FriendsActivity activity, boolean granted) {
        audioPermissionResult(activity, granted);
    }

    public static void deliverGalleryImageResult(FriendsActivity activity, Uri uri) {
        galleryImageResult(activity, uri);
    }

    public static void deliverCameraPermissionResult(FriendsActivity activity, boolean granted) {
        cameraPermissionResult(activity, granted);
    }

    public static void deliverCameraCaptured(FriendsActivity activity, boolean success) {
        cameraCaptured(activity, success);
    }

    /**
     * The controller is called only when the result code is RESULT_OK; any other value drops the
     * result without touching the controller.
     */
    private static final void qrScanResult(FriendsActivity friendsActivity, ActivityResult res) {
        Intrinsics.checkNotNullParameter(res, "res");
        // Starts empty so that a missing Intent in the result, or a missing "extra_qr_result" extra,
        // still hands the controller a non-null string.
        String value = "";
        if (res.getResultCode() == RESULT_OK) {
            Intent intent = res.getData();
            String stringExtra = intent != null ? intent.getStringExtra(QrScanActivity.EXTRA_QR_RESULT) : null;
            if (stringExtra != null) {
                value = stringExtra;
            }
            // If onCreate has not yet assigned controller, this branch never returns normally,
            // because it ends in throw null.
            ChildMessagesTabController controller = friendsActivity.controller;
            if (controller == null) {
                Intrinsics.throwUninitializedPropertyAccessException("controller");
                throw null;
            }
            controller.onQrScanResult(value);
        }
    }

    /**
     * This handler and the three below it share one shape: read controller, forward the value
     * unchanged, and end in throw null when controller is unassigned.
     */
    private static final void audioPermissionResult(FriendsActivity friendsActivity, boolean granted) {
                ChildMessagesTabController childMessagesTabController = friendsActivity.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.onAudioPermissionResult(granted);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    private static final void cameraPermissionResult(FriendsActivity friendsActivity, boolean granted) {
                ChildMessagesTabController childMessagesTabController = friendsActivity.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.onCameraPermissionResult(granted);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    private static final void cameraCaptured(FriendsActivity friendsActivity, boolean success) {
                ChildMessagesTabController childMessagesTabController = friendsActivity.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.onCameraCaptured(success);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    private static final void galleryImageResult(FriendsActivity friendsActivity, Uri uri) {
                ChildMessagesTabController childMessagesTabController = friendsActivity.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.onImagePicked(uri);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        // super runs first, so the activity has taken the new configuration before the controller
        // reacts to it.
        super.onConfigurationChanged(newConfig);
        ChildMessagesTabController controller = this.controller;
        if (controller != null) {
            controller.onConfigurationChanged();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as the content view before the pane binding is
        // taken from it.
        ActivityFriendsBinding inflate = ActivityFriendsBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        this.binding = inflate;
        setContentView(inflate.getRoot());
        // api and sound are created before the controller because both go into its constructor.
        this.api = new ApiClient(this);
        this.sound = new NativeSoundEngine(this);
        ActivityFriendsBinding activityFriendsBinding = this.binding;
        if (activityFriendsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ViewMessagesPaneBinding paneBinding = activityFriendsBinding.messagesPane;
        Intrinsics.checkNotNullExpressionValue(paneBinding, "messagesPane");
        ApiClient apiClient = this.api;
        if (apiClient == null) {
            Intrinsics.throwUninitializedPropertyAccessException("api");
            throw null;
        }
        NativeSoundEngine soundEngine = this.sound;
        if (soundEngine == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sound");
            throw null;
        }
        // First callback given to the controller; when run it launches audioPermLauncher with the
        // RECORD_AUDIO permission string.
        final class AudioPermissionAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                FriendsActivity.this.audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }

            public AudioPermissionAction() {
                super(0);
            }
        }
        // When run, launches cameraPermLauncher with the CAMERA permission string.
        final class CameraPermissionAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                FriendsActivity.this.cameraPermLauncher.launch(Manifest.permission.CAMERA);
            }

            public CameraPermissionAction() {
                super(0);
            }
        }
        final class GalleryPickAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                FriendsActivity.this.galleryImgLauncher.launch("image/*");
            }

            public GalleryPickAction() {
                super(0);
            }
        }
        // Takes a Uri from the controller and passes it to cameraPhotoLauncher; the Object
        // overload casts its argument, so a non-Uri value throws ClassCastException.
        final class CameraCaptureFunction extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((Uri) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Uri uri) {
                Intrinsics.checkNotNullParameter(uri, "uri");
                FriendsActivity.this.cameraPhotoLauncher.launch(uri);
            }

            public CameraCaptureFunction() {
                super(1);
            }
        }
        // When run, launches an explicit Intent for QrScanActivity; qrScanResult later reads its
        // answer from the "extra_qr_result" extra.
        final class QrScanAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                FriendsActivity.this.qrScanLauncher.launch(new Intent(FriendsActivity.this, QrScanActivity.class));
            }

            public QrScanAction() {
                super(0);
            }
        }
        // Marks the screen as changed and calls setResult(RESULT_OK) straight away, so that result is
        // already set even if the activity finishes by some path other than the back handler.
        final class ChangedStateAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                FriendsActivity.this.hasChangedState = true;
                FriendsActivity.this.setResult(RESULT_OK);
            }

            public ChangedStateAction() {
                super(0);
            }
        }
        // The unread-summary listener takes the Kotlin default: a no-op.
        this.controller = new ChildMessagesTabController(this, paneBinding, apiClient, soundEngine, new AudioPermissionAction(), new CameraPermissionAction(), new GalleryPickAction(), new CameraCaptureFunction(), new QrScanAction(), (social, mail) -> Unit.INSTANCE, new ChangedStateAction());
        // Registered with this activity as owner and created enabled, so every back press goes to
        // the controller first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ChildMessagesTabController childMessagesTabController = FriendsActivity.this.controller;
                if (childMessagesTabController == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("controller");
                    throw null;
                }
                // A false return from handleBackPressed means the controller did not consume the
                // press, so the activity finishes instead.
                if (!childMessagesTabController.handleBackPressed()) {
                    if (FriendsActivity.this.hasChangedState) {
                        FriendsActivity.this.setResult(RESULT_OK);
                    }
                    FriendsActivity.this.finish();
                }
            }
        });
        // The controller must already exist at this point, because openInitialMode is the last
        // step of onCreate.
        String mode = getIntent().getStringExtra(EXTRA_INITIAL_MODE);
        if (mode == null) {
            mode = "chat";
        }
        ChildMessagesTabController childMessagesTabController = this.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.openInitialMode(mode);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in the reverse order of creation: the controller, which received both
        // objects in its constructor, goes first, then the sound engine is released, then the API
        // client is shut down.
        ChildMessagesTabController childMessagesTabController = this.controller;
        if (childMessagesTabController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
        childMessagesTabController.onDestroy();
        NativeSoundEngine nativeSoundEngine = this.sound;
        if (nativeSoundEngine == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sound");
            throw null;
        }
        nativeSoundEngine.release();
        ApiClient apiClient = this.api;
        if (apiClient != null) {
            apiClient.shutdown();
            // super.onDestroy is reached only when api is non-null.
            super.onDestroy();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("api");
            throw null;
        }
    }

    @Override
    public void onPause() {
        ChildMessagesTabController childMessagesTabController = this.controller;
        if (childMessagesTabController != null) {
            // The tab is marked inactive before super.onPause runs.
            childMessagesTabController.setTabActive(false);
            super.onPause();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }

    @Override
    public void onResume() {
        // This mirrors onPause: super runs first, and only then is the tab marked active.
        super.onResume();
        ChildMessagesTabController childMessagesTabController = this.controller;
        if (childMessagesTabController != null) {
            childMessagesTabController.setTabActive(true);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            throw null;
        }
    }
}
