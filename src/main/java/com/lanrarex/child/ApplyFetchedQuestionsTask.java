/*
 * Carries fetched question data so that AdventureActivity.applyFetchedQuestions can run later with
 * the activity, two strings, two flags, two lists and a count.
 */
package com.lanrarex.child;

import java.util.ArrayList;
import java.util.List;

public final class ApplyFetchedQuestionsTask implements Runnable {
    public final AdventureActivity activity;
    public final String reqDiff;
    public final boolean aiOn;
    public final String ageLabel;
    public final List custom;
    public final boolean append;
    public final List pool;
    public final int age;

    public ApplyFetchedQuestionsTask(AdventureActivity activity, String reqDiff, boolean aiOn, String ageLabel, ArrayList custom, boolean append, ArrayList pool, int age) {
        this.activity = activity;
        this.reqDiff = reqDiff;
        this.aiOn = aiOn;
        this.ageLabel = ageLabel;
        this.custom = custom;
        this.append = append;
        this.pool = pool;
        this.age = age;
    }

    @Override
    public final void run() {
        // The constructor accepts only ArrayList, so the List fields always hold one and these
        // casts cannot fail. Widening a constructor parameter to List would let a
        // ClassCastException through here.
        AdventureActivity.applyFetchedQuestions(activity, reqDiff, aiOn, ageLabel, (ArrayList) custom, append, (ArrayList) pool, age);
    }
}
