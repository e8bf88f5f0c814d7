/*
 * Click listener bound to one task item: actionType 0 calls MainActivity.onTaskPrimaryClick, any
 * other value onTaskSecondaryClick. Both get the stored activity and item plus the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class TaskActionClickListener implements View.OnClickListener {
    public final int actionType;
    public final MainActivity activity;
    public final TaskItem item;


    public TaskActionClickListener(MainActivity mainActivity, TaskItem taskItem, int type) {
        this.actionType = type;
        this.activity = mainActivity;
        this.item = taskItem;
    }

    @Override
    public final void onClick(View view) {
        switch(this.actionType) {
            case 0 -> MainActivity.onTaskPrimaryClick(this.activity, this.item, view);
            default -> MainActivity.onTaskSecondaryClick(this.activity, this.item, view);
        }
    }
}
