/*
 * The "✓ 确认打卡" button of the plain-task confirm dialog that the task launch flow shows
 * (DialogActionListener branch 0): checks the task in with no count, duration or photo.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class TaskLaunchConfirmHandler {
    private TaskLaunchConfirmHandler() {
    }

    public static void onLaunchTaskClick(MainActivity activity, TaskItem task, DialogInterface dialog, int which) {
        activity.submitCheckin(task.getId(), null, null, null);
    }
}
