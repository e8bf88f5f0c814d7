/*
 * Abstract ConstraintLayout base that paints itself with an i2.g shape drawable: corner size 0.5
 * on all four corners, a -1 fill. Subclasses supply m(), which runs after inflation. Adding or
 * removing a child posts the runnable h0, cancelling any pending copy first so several changes
 * before it runs lead to a single run.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import i0.T_2;

import i2.j_2;

import java.util.WeakHashMap;

public abstract class e_2
        extends ConstraintLayout
{
    public final i2.g j0;
    public int i0_3;
    public final G.e_2 h0;

    public e_2(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet, 2130903797);
        LayoutInflater.from(context).inflate(2131427400, this);
        i2.g drawable = new i2.g();
        this.j0 = drawable;
        i2.h_2 cornerSize = new i2.h_2(0.5f);
        // The drawable's current shape model is copied, given the same corner size on every
        // corner, and set back.
        j_2 builder = drawable.M.a.e();
        builder.e = cornerSize;
        builder.f = cornerSize;
        builder.g = cornerSize;
        builder.h = cornerSize;
        drawable.setShapeAppearanceModel(builder.a());
        this.j0.k(ColorStateList.valueOf(-1));
        i2.g background = this.j0;
        WeakHashMap weakHashMap = T_2.a;
        setBackground(background);
        // Index 0 of O1.a_2.t gives i0_3 in pixels, 0 when unset; the TypedArray is recycled after
        // reading, as the platform requires.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, O1.a_2.t, 2130903797, 0);
        this.i0_3 = obtainStyledAttributes.getDimensionPixelSize(0, 0);
        this.h0 = new G.e_2(11, this);
        obtainStyledAttributes.recycle();
    }

    @Override
    public final void addView(View view, int i, ViewGroup.LayoutParams layoutParams)
    {
        super.addView(view, i, layoutParams);
        // -1 is View.NO_ID; each child gets a generated id so ConstraintLayout can reference it.
        if (view.getId() == -1)
        {
            WeakHashMap weakHashMap = T_2.a;
            view.setId(View.generateViewId());
        }
        Handler handler = getHandler();
        // getHandler() is null while the view is detached, and then nothing is posted.
        if (handler != null)
        {
            G.e_2 updateRunnable = this.h0;
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    public abstract void m();

    @Override
    public final void onFinishInflate()
    {
        super.onFinishInflate();
        m();
    }

    @Override
    public final void onViewRemoved(View view)
    {
        super.onViewRemoved(view);
        Handler handler = getHandler();
        if (handler != null)
        {
            G.e_2 updateRunnable = this.h0;
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    public final void setBackgroundColor(int i)
    {
        // Recolors the existing drawable instead of replacing the background, so the rounded shape
        // stays.
        this.j0.k(ColorStateList.valueOf(i));
    }
}
