/*
 * One Runnable class covers eleven posted actions across chat playback, the API client, the
 * updater, word downloads, sound, QR scanning and rope jumping. The branch selects the static
 * handler, and first and second carry its two arguments.
 */
package com.lanrarex.child;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.Toast;

import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.Result;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function1;

/**
 * 按 branch 分派的 Runnable
 */
public final class DispatchRunnable implements Runnable {

    public final int    branch;
    public final Object first;
    public final Object second;

    /**
     * The branch sits between the two payloads in the argument list. Callers must pair each branch
     * with objects of the types its case casts to, or run throws ClassCastException.
     */
    public DispatchRunnable(Object first, int branch, Object second) {
        this.branch = branch;
        this.first  = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0: PlayVoiceCallback.onPlaybackCompleted((ChildChatPaneController) first, (Button) second); break;
            case 1: ((Function1<ApiClient.ApiResult, ?>) first).invoke(new ApiClient.ApiResult(false, 0, null, (String) second)); break;
            case 2: ((Function1<Bitmap, ?>) first).invoke((Bitmap) second); break;
            case 3: if (!((AppUpdater) first).getActivity().isFinishing()) Toast.makeText(((AppUpdater) first).getActivity(), "检查更新失败：" + (((Exception) second).getMessage() != null ? ((Exception) second).getMessage() : "请检查服务器连接"), Toast.LENGTH_SHORT).show(); break;
            case 4: if (((AlertDialog) first).isShowing()) ((AlertDialog) first).dismiss(); Toast.makeText(((AppUpdater) second).getActivity(), "已取消下载", Toast.LENGTH_SHORT).show(); break;
            case 5: if (!((AppUpdater) first).getActivity().isFinishing() && !((AppUpdater) first).getActivity().isDestroyed()) ((AppUpdater) first).showUpdateDialog((RemoteReleaseInfo) second); break;
            case 6: DinoWordActivity.showDownloadError((DinoWordActivity) first, (String) second); break;
            case 7: if (((NativeSoundEngine) first).getOnDynamicTtsUnavailableListener() != null) ((NativeSoundEngine) first).getOnDynamicTtsUnavailableListener().invoke((String) second); break;
            // Cases 8 and 10 both carry the camera provider future, but the activity is second here
            // and first in case 10.
            case 8: QrScanActivity.onCameraProviderReady((ListenableFuture<ProcessCameraProvider>) first, (QrScanActivity) second); break;
            case 9: QrScanActivity.onScanResult((QrScanActivity) first, (Result) second); break;
            // Branch 10 and any higher value reach the rope-jump handler.
            default: ((RopeJumpActivity) first).onCameraProviderReady((ListenableFuture<ProcessCameraProvider>) second); break;
        }
    }
}
