/*
 * Wraps an inflated timetable layout so callers reach its fifteen required child views through
 * typed, non-null fields instead of repeated lookups. Either inflate overload creates the view
 * tree and hands it to bind, or a caller with an existing tree calls bind directly. bind resolves
 * every child id in a fixed order and builds the instance only if all are present. Otherwise it
 * throws naming the first absent id. Once built, the instance holds no other state and is never
 * modified.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.AppResources;

/**
 * 课表页：{@code activity_timetable.xml}；根为 {@link LinearLayout}。
 */
public final class ActivityTimetableBinding {
    /**
     * The same object bind received, cast to LinearLayout, so a root of any other type fails with
     * a ClassCastException at construction time rather than later.
     */
    private final LinearLayout rootView;

    /**
     * Every public view field is final and set only by the private constructor, which only bind
     * calls after a null check on each lookup, so none of these fields is ever null.
     */
    public final Button btnFillSample;
    public final Button btnTimetableAdd;
    public final Button btnTimetableBack;
    public final Button btnTimetableViewMode;
    public final LinearLayout timetableContentWrap;
    public final LinearLayout timetableDayContainer;
    public final LinearLayout timetableDayControlCard;
    public final ProgressBar timetableLoading;
    public final SwipeRefreshLayout timetableSwipeRefresh;
    public final LinearLayout timetableTopBar;
    public final LinearLayout timetableWeekGrid;
    public final HorizontalScrollView timetableWeekScroll;
    public final TextView tvDayHeaderSub;
    public final TextView tvDayHeaderTitle;
    public final LinearLayout weekdayTabsRow;

    /**
     * Inflates with no parent and without attaching, so the root gets no layout params from a
     * parent; use the three-argument form when the parent's params matter.
     */
    public static ActivityTimetableBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater always receives false for attach, so the inflated root itself is returned
     * rather than the parent; attaching is then done manually with addView. When attachToParent is
     * true, parent must be non-null, because addView is called on it directly. The new tree is
     * then passed to bind, which throws if the layout lacks a required id.
     */
    public static ActivityTimetableBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.layout.activity_timetable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private ActivityTimetableBinding(
            LinearLayout rootView,
            Button btnFillSample,
            Button btnTimetableAdd,
            Button btnTimetableBack,
            Button btnTimetableViewMode,
            LinearLayout timetableContentWrap,
            LinearLayout timetableDayContainer,
            LinearLayout timetableDayControlCard,
            ProgressBar timetableLoading,
            SwipeRefreshLayout timetableSwipeRefresh,
            LinearLayout timetableTopBar,
            LinearLayout timetableWeekGrid,
            HorizontalScrollView timetableWeekScroll,
            TextView tvDayHeaderSub,
            TextView tvDayHeaderTitle,
            LinearLayout weekdayTabsRow) {
        this.rootView = rootView;
        this.btnFillSample = btnFillSample;
        this.btnTimetableAdd = btnTimetableAdd;
        this.btnTimetableBack = btnTimetableBack;
        this.btnTimetableViewMode = btnTimetableViewMode;
        this.timetableContentWrap = timetableContentWrap;
        this.timetableDayContainer = timetableDayContainer;
        this.timetableDayControlCard = timetableDayControlCard;
        this.timetableLoading = timetableLoading;
        this.timetableSwipeRefresh = timetableSwipeRefresh;
        this.timetableTopBar = timetableTopBar;
        this.timetableWeekGrid = timetableWeekGrid;
        this.timetableWeekScroll = timetableWeekScroll;
        this.tvDayHeaderSub = tvDayHeaderSub;
        this.tvDayHeaderTitle = tvDayHeaderTitle;
        this.weekdayTabsRow = weekdayTabsRow;
    }

    /**
     * Returns the root with its concrete LinearLayout type, for callers that need LinearLayout
     * methods.
     */
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Gives the same root object as getRootLayout, widened to View.
     */
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Each lookup runs in a fixed order. The first null breaks out of the labelled block and skips
     * the constructor, so no partial binding is ever returned. A view found with an unexpected
     * class fails its cast with a ClassCastException instead of reaching the throw below.
     */
    public static ActivityTimetableBinding bind(View rootView) {
        // id always holds the id of the lookup in progress, so after a break it names the view
        // that was missing. For example, if timetableLoading and tvDayHeaderSub are both absent,
        // only timetableLoading is reported, because it is checked first.
        int id = AppResources.id.btnFillSample;
        missingId: {
            Button btnFillSample = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnFillSample == null) {
                break missingId;
            }
            id = AppResources.id.btnTimetableAdd;
            Button btnTimetableAdd = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnTimetableAdd == null) {
                break missingId;
            }
            id = AppResources.id.btnTimetableBack;
            Button btnTimetableBack = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnTimetableBack == null) {
                break missingId;
            }
            id = AppResources.id.btnTimetableViewMode;
            Button btnTimetableViewMode = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnTimetableViewMode == null) {
                break missingId;
            }
            id = AppResources.id.timetableContentWrap;
            LinearLayout timetableContentWrap = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableContentWrap == null) {
                break missingId;
            }
            id = AppResources.id.timetableDayContainer;
            LinearLayout timetableDayContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableDayContainer == null) {
                break missingId;
            }
            id = AppResources.id.timetableDayControlCard;
            LinearLayout timetableDayControlCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableDayControlCard == null) {
                break missingId;
            }
            id = AppResources.id.timetableLoading;
            ProgressBar timetableLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (timetableLoading == null) {
                break missingId;
            }
            id = AppResources.id.timetableSwipeRefresh;
            SwipeRefreshLayout timetableSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableSwipeRefresh == null) {
                break missingId;
            }
            id = AppResources.id.timetableTopBar;
            LinearLayout timetableTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableTopBar == null) {
                break missingId;
            }
            id = AppResources.id.timetableWeekGrid;
            LinearLayout timetableWeekGrid = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (timetableWeekGrid == null) {
                break missingId;
            }
            id = AppResources.id.timetableWeekScroll;
            HorizontalScrollView timetableWeekScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
            if (timetableWeekScroll == null) {
                break missingId;
            }
            id = AppResources.id.tvDayHeaderSub;
            TextView tvDayHeaderSub = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDayHeaderSub == null) {
                break missingId;
            }
            id = AppResources.id.tvDayHeaderTitle;
            TextView tvDayHeaderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDayHeaderTitle == null) {
                break missingId;
            }
            id = AppResources.id.weekdayTabsRow;
            LinearLayout weekdayTabsRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (weekdayTabsRow == null) {
                break missingId;
            }
            // This is reached only when all fifteen lookups returned non-null. The root cast
            // happens here, after every child check has passed.
            return new ActivityTimetableBinding(
                    (LinearLayout) rootView,
                    btnFillSample,
                    btnTimetableAdd,
                    btnTimetableBack,
                    btnTimetableViewMode,
                    timetableContentWrap,
                    timetableDayContainer,
                    timetableDayControlCard,
                    timetableLoading,
                    timetableSwipeRefresh,
                    timetableTopBar,
                    timetableWeekGrid,
                    timetableWeekScroll,
                    tvDayHeaderSub,
                    tvDayHeaderTitle,
                    weekdayTabsRow);
        }
        // getResourceName turns the numeric id back into its full resource name, in the
        // package:type/entry form, so the message is readable. The resulting NullPointerException
        // signals a layout that does not match this binding.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
