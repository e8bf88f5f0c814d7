/*
 * Carries fetched question data so that AdventureActivity.applyFetchedQuestions can run later with
 * the activity, two strings, two flags, two lists and a count.
 */
package com.lanrarex.child;

import java.util.ArrayList;
import java.util.List;

public final class AdventureSaveTask implements Runnable {
    public final AdventureActivity activity;
    public final String title;
    public final boolean enabled;
    public final String subtitle;
    public final List entries;
    public final boolean flag;
    public final List extras;
    public final int count;

    public AdventureSaveTask(AdventureActivity activity, String title, boolean enabled, String subtitle, ArrayList entries, boolean flag, ArrayList extras, int count) {
        this.activity = activity;
        this.title = title;
        this.enabled = enabled;
        this.subtitle = subtitle;
        this.entries = entries;
        this.flag = flag;
        this.extras = extras;
        this.count = count;
    }

    @Override
    public final void run() {
        // The constructor accepts only ArrayList, so the List fields always hold one and these
        // casts cannot fail. Widening a constructor parameter to List would let a
        // ClassCastException through here.
        AdventureActivity.applyFetchedQuestions(activity, title, enabled, subtitle, (ArrayList) entries, flag, (ArrayList) extras, count);
    }
}
