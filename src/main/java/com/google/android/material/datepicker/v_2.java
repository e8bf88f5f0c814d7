/*
 * Abstract base giving subclasses a LinkedHashSet F0, which keeps insertion order and drops
 * duplicates.
 */
package com.google.android.material.datepicker;

import java.util.LinkedHashSet;

public abstract class v_2 extends androidx.fragment.app.q_2
{
    public final LinkedHashSet F0 = new LinkedHashSet();
}
