/*
 * Click listener for a task that also carries a list. actionType 0 calls
 * MainActivity.onTaskPhotosClick, and any other value calls onTaskPhotoTap. Each handler gets the
 * activity, task, list and clicked view.
 */
package com.lanrarex.child;

import android.view.View;

import java.util.List;

public final class TaskClickListener implements View.OnClickListener {
    public final int actionType;
    public final MainActivity activity;
    public final TaskItem item;
    public final List items;


    public TaskClickListener(MainActivity mainActivity, TaskItem taskItem, List list, int type) {
        this.actionType = type;
        this.activity = mainActivity;
        this.item = taskItem;
        this.items = list;
    }

    @Override
    public final void onClick(View view) {
        switch(this.actionType) {
            case 0 -> MainActivity.onTaskPhotosClick(this.activity, this.item, this.items, view);
            default -> MainActivity.onTaskPhotoTap(this.activity, this.item, this.items, view);
        }
    }
}
