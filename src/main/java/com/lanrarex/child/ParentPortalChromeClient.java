/*
 * The parent portal's WebChromeClient: shows the page's JS alert and confirm as dialogs whose
 * buttons and cancel answer the page through the static handlers below, and opens the system file
 * chooser for the page's file inputs.
 */
package com.lanrarex.child;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

public final class ParentPortalChromeClient extends WebChromeClient {
    private final ParentPortalActivity activity;

    public ParentPortalChromeClient(ParentPortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new JsResultClickListener(result, 0))
                .setOnCancelListener(new JsResultCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new JsResultClickListener(result, 1))
                .setNegativeButton("取消", new JsResultClickListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1))
                .show();
        return true;
    }

    /** Keeps the page's callback until onFilePickerResult answers it; a chooser already open is answered with null first. */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        try {
            activity.filePickerLauncher.launch(params.createIntent());
        } catch (ActivityNotFoundException e) {
            activity.filePathCallback = null;
            return false;
        }
        return true;
    }

    public static void confirmJsAlertDialog(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    public static void confirmJsConfirmDialog(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    public static void cancelJsConfirmDialogButton(JsResult result, DialogInterface dialog, int which) {
        result.cancel();
    }

    /** An alert has only OK, so dismissing it counts as OK. */
    public static void cancelJsAlertDialog(JsResult result, DialogInterface dialog) {
        result.confirm();
    }

    public static void cancelJsConfirmDialog(JsResult result, DialogInterface dialog) {
        result.cancel();
    }
}
