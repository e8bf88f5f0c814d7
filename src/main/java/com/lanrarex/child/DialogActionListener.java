/*
 * Uses one DialogInterface.OnClickListener class for three task-dialog click handlers: the branch
 * fixed at construction picks which static handler receives the activity, task, dialog and clicked
 * button.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

// 按 branch 分派的任务对话框点击回调
public final class DialogActionListener implements android.content.DialogInterface.OnClickListener {

    public final int branch;

    public final MainActivity activity;
    public final TaskItem      task;

    public DialogActionListener(MainActivity activity, TaskItem task, int branch) {
        this.branch   = branch;
        this.activity = activity;
        this.task     = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (branch) {
            case 0: TaskLaunchConfirmHandler.onLaunchTaskClick(activity, task, dialog, which); break;
            case 1: MainActivity.onTaskDialogClick(activity, task, dialog, which); break;
            // Any branch other than 0 or 1 falls through to the secondary handler.
            default: MainActivity.onTaskSecondaryDialogClick(activity, task, dialog, which); break;
        }
    }
}
