/*
 * Adapter that turns a range of months into pages: position i is the month in c.M moved forward by
 * i months. That month gives each page its stable item ID and its bound title. The constructor
 * checks the month order and precomputes the fullscreen page height e. It also turns on stable IDs
 * before any observer can attach.
 */
package com.google.android.material.datepicker;

import A0.J_2;
import A0.U_2;
import A0.i0_2;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

public final class u extends J_2
{
    public final b_2 c;
    public final i_2 d;
    public final int e;

    public u(ContextThemeWrapper contextThemeWrapper, b_2 calendarConstraints, i_2 dateSelector)
    {
        q_2 month = calendarConstraints.M;
        q_2 month2 = calendarConstraints.P;
        // The months must be ordered M ≤ P ≤ N by their calendars; a P before M or after N is
        // rejected here.
        if (month.M.compareTo(month2.M) > 0)
        {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (month2.M.compareTo(calendarConstraints.N.M) > 0)
        {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        // e is r_2.d times dimension 2131100279, plus one more when o_2.K reports
        // windowFullscreen; with r_2.d of 6 and 40 px that is 240, or 280 fullscreen.
        this.e = (r_2.d * contextThemeWrapper.getResources().getDimensionPixelSize(2131100279)) + (o_2.K(contextThemeWrapper, android.R.attr.windowFullscreen) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100279) : 0);
        this.c = calendarConstraints;
        this.d = dateSelector;
        // The stable-ID flag may only change while no observers are registered, which is why it is
        // set in the constructor.
        if (this.a.a())
        {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        this.b = true;
    }

    @Override
    public final int a()
    {
        return this.c.S;
    }

    @Override
    public final long b(int i)
    {
        Calendar calendar = y_2.b(this.c.M.M);
        // Field 2 is Calendar.MONTH, so i = 3 from a January start gives April, and the ID is that
        // month's calendar time in milliseconds.
        calendar.add(2, i);
        return new q_2(calendar).M.getTimeInMillis();
    }

    @Override
    public final void c(i0_2 viewHolder, int i)
    {
        t_2 monthViewHolder = (t_2)viewHolder;
        b_2 calendarConstraints = this.c;
        // Rebuilds the month for position i with the same arithmetic as b(i) and shows its c()
        // text as the title.
        Calendar calendar = y_2.b(calendarConstraints.M.M);
        calendar.add(2, i);
        q_2 month = new q_2(calendar);
        monthViewHolder.t.setText(month.c());
        final MaterialCalendarGridView materialCalendarGridView = (MaterialCalendarGridView)monthViewHolder.u.findViewById(2131231164);
        if (materialCalendarGridView.a() == null || !month.equals(materialCalendarGridView.a().a))
        {
            new r_2(month, calendarConstraints);
            throw null;
        }
        else
        {
            materialCalendarGridView.invalidate();
            materialCalendarGridView.a().getClass();
            throw null;
        }
    }

    @Override
    public final i0_2 d(ViewGroup viewGroup)
    {
        LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(viewGroup.getContext()).inflate(2131427419, viewGroup, false);
        if (o_2.K(viewGroup.getContext(), android.R.attr.windowFullscreen))
        {
            // In fullscreen each page gets width -1 and the precomputed height e.
            linearLayout.setLayoutParams(new U_2(-1, this.e));
            return new t_2(linearLayout, true);
        }
        else
        {
            return new t_2(linearLayout, false);
        }
    }
}
