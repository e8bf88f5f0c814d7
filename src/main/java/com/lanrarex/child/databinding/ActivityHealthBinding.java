/*
 * Holds typed references to every view in the health screen layout, built either from a fresh
 * inflation or from a view tree passed in. The inflate methods create the views and hand the root
 * to bind. bind asks ViewBindings.findChildViewById for each required child id and throws at the first null. If none is
 * null, it passes all of them to the private constructor. After that the binding is read-only:
 * callers use the public final fields and getRoot, and nothing here re-checks the views.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.HealthTrendChartView;
import com.lanrarex.child.AppResources;

/**
 * Instances exist only through bind, since the constructor is private, so every field of a built
 * binding is non-null.
 */
public final class ActivityHealthBinding {
    /**
     * The bound root, kept private and exposed through getRoot and getRootLayout; bind casts it to
     * LinearLayout, so a layout whose root is another type fails with ClassCastException.
     */
    private final LinearLayout rootView;

    public final Button btnHealthAdd;

    public final Button btnHealthBack;

    public final Button btnHealthRefresh;

    public final Button btnHealthViewChart;

    public final Button btnHealthViewRecords;

    public final LinearLayout healthChartSection;

    public final LinearLayout healthChartTabs;

    /**
     * Typed as the app's own chart view, so the value bound to this id must be that class or bind
     * fails its cast.
     */
    public final HealthTrendChartView healthChartView;

    public final LinearLayout healthContentWrap;

    public final ProgressBar healthLoading;

    public final LinearLayout healthRangeChips;

    public final LinearLayout healthRecordsContainer;

    public final LinearLayout healthRecordsSection;

    public final LinearLayout healthSummaryRows;

    public final SwipeRefreshLayout healthSwipeRefresh;

    public final LinearLayout healthTopBar;

    public final TextView tvHealthBmiBanner;

    public final TextView tvHealthListTitle;

    /**
     * Inflates with no parent and attaches nothing, leaving the caller to place getRoot into a
     * hierarchy.
     */
    public static ActivityHealthBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityHealthBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false so the inflater returns the layout's own root rather than
        // the parent; a non-null parent still supplies layout params, and attaching is done by
        // hand below.
        View view = inflater.inflate(AppResources.layout.activity_health, parent, false);
        // When attachToParent is true the parent must be non-null, or addView throws
        // NullPointerException; the one-argument inflate avoids this by passing false.
        if (attachToParent) {
            parent.addView(view);
        }
        // Binding happens after the optional attach, so a missing id throws only once the view is
        // already in the parent.
        return bind(view);
    }

    /**
     * Every id is required and checked in field order, so with two views missing the error names
     * the earlier one, e.g. btnHealthAdd before tvHealthListTitle.
     */
    public static ActivityHealthBinding bind(View rootView) {
        // Declared outside the block so the last id tried is still in scope after a break and can
        // be named in the exception.
        int id;
        missing_id: {
            id = AppResources.id.btnHealthAdd;
            // The result is cast before the null check; a null passes the cast, while a view of
            // the wrong class throws ClassCastException instead of the missing-view error.
            Button btnHealthAdd = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnHealthAdd == null) {
                break missing_id;
            }
            id = AppResources.id.btnHealthBack;
            Button btnHealthBack = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnHealthBack == null) {
                break missing_id;
            }
            id = AppResources.id.btnHealthRefresh;
            Button btnHealthRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnHealthRefresh == null) {
                break missing_id;
            }
            id = AppResources.id.btnHealthViewChart;
            Button btnHealthViewChart = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnHealthViewChart == null) {
                break missing_id;
            }
            id = AppResources.id.btnHealthViewRecords;
            Button btnHealthViewRecords = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnHealthViewRecords == null) {
                break missing_id;
            }
            id = AppResources.id.healthChartSection;
            LinearLayout healthChartSection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthChartSection == null) {
                break missing_id;
            }
            id = AppResources.id.healthChartTabs;
            LinearLayout healthChartTabs = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthChartTabs == null) {
                break missing_id;
            }
            id = AppResources.id.healthChartView;
            HealthTrendChartView healthChartView = (HealthTrendChartView) ViewBindings.findChildViewById(rootView, id);
            if (healthChartView == null) {
                break missing_id;
            }
            id = AppResources.id.healthContentWrap;
            LinearLayout healthContentWrap = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthContentWrap == null) {
                break missing_id;
            }
            id = AppResources.id.healthLoading;
            ProgressBar healthLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (healthLoading == null) {
                break missing_id;
            }
            id = AppResources.id.healthRangeChips;
            LinearLayout healthRangeChips = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthRangeChips == null) {
                break missing_id;
            }
            id = AppResources.id.healthRecordsContainer;
            LinearLayout healthRecordsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthRecordsContainer == null) {
                break missing_id;
            }
            id = AppResources.id.healthRecordsSection;
            LinearLayout healthRecordsSection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthRecordsSection == null) {
                break missing_id;
            }
            id = AppResources.id.healthSummaryRows;
            LinearLayout healthSummaryRows = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthSummaryRows == null) {
                break missing_id;
            }
            id = AppResources.id.healthSwipeRefresh;
            SwipeRefreshLayout healthSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthSwipeRefresh == null) {
                break missing_id;
            }
            id = AppResources.id.healthTopBar;
            LinearLayout healthTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (healthTopBar == null) {
                break missing_id;
            }
            id = AppResources.id.tvHealthBmiBanner;
            TextView tvHealthBmiBanner = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvHealthBmiBanner == null) {
                break missing_id;
            }
            id = AppResources.id.tvHealthListTitle;
            TextView tvHealthListTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvHealthListTitle == null) {
                break missing_id;
            }
            // Reached only when all eighteen lookups were non-null; the root is cast here, after
            // the children, so a root that is not a LinearLayout fails only once every child was
            // found.
            return new ActivityHealthBinding((LinearLayout) rootView, btnHealthAdd, btnHealthBack, btnHealthRefresh, btnHealthViewChart, btnHealthViewRecords, healthChartSection, healthChartTabs, healthChartView, healthContentWrap, healthLoading, healthRangeChips, healthRecordsContainer, healthRecordsSection, healthSummaryRows, healthSwipeRefresh, healthTopBar, tvHealthBmiBanner, tvHealthListTitle);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message;
        // if the id has no resource name it throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same object as getRootLayout, widened to View for callers that need only the
     * generic type.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Stores the references exactly as bind checked them; it does no validation of its own.
     */
    private ActivityHealthBinding(LinearLayout rootView, Button btnHealthAdd,
            Button btnHealthBack, Button btnHealthRefresh, Button btnHealthViewChart,
            Button btnHealthViewRecords, LinearLayout healthChartSection,
            LinearLayout healthChartTabs, HealthTrendChartView healthChartView,
            LinearLayout healthContentWrap, ProgressBar healthLoading,
            LinearLayout healthRangeChips, LinearLayout healthRecordsContainer,
            LinearLayout healthRecordsSection, LinearLayout healthSummaryRows,
            SwipeRefreshLayout healthSwipeRefresh, LinearLayout healthTopBar,
            TextView tvHealthBmiBanner, TextView tvHealthListTitle) {
        this.rootView = rootView;
        this.btnHealthAdd = btnHealthAdd;
        this.btnHealthBack = btnHealthBack;
        this.btnHealthRefresh = btnHealthRefresh;
        this.btnHealthViewChart = btnHealthViewChart;
        this.btnHealthViewRecords = btnHealthViewRecords;
        this.healthChartSection = healthChartSection;
        this.healthChartTabs = healthChartTabs;
        this.healthChartView = healthChartView;
        this.healthContentWrap = healthContentWrap;
        this.healthLoading = healthLoading;
        this.healthRangeChips = healthRangeChips;
        this.healthRecordsContainer = healthRecordsContainer;
        this.healthRecordsSection = healthRecordsSection;
        this.healthSummaryRows = healthSummaryRows;
        this.healthSwipeRefresh = healthSwipeRefresh;
        this.healthTopBar = healthTopBar;
        this.tvHealthBmiBanner = tvHealthBmiBanner;
        this.tvHealthListTitle = tvHealthListTitle;
    }
}
