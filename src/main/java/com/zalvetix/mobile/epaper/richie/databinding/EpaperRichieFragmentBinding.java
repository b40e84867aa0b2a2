/*
 * Binds the issue list screen, whose ThemeableFrameLayout root holds a RecyclerView grid, a
 * loading ProgressBar, a SwipeRefreshLayout, a LinearLayout selection frame and six TextViews.
 * inflate builds R.layout.epaper_richie_fragment and passes the result to bind. bind finds all ten
 * children by ID before constructing the binding, so callers get either a full set of non-null
 * references or an exception.
 */
package com.zalvetix.mobile.epaper.richie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvetix.mobile.epaper.richie.R;

import se.obnetor.iap.theme.view.ThemeableFrameLayout;

public final class EpaperRichieFragmentBinding implements ViewBinding {
    /**
     * Typed as ThemeableFrameLayout, so getRoot() returns that type and bind casts the passed view
     * to it. A root of any other class throws ClassCastException at that cast.
     */
    @androidx.annotation.NonNull
    private final ThemeableFrameLayout rootView;

    @androidx.annotation.NonNull
    public final LinearLayout frameSelection;

    @androidx.annotation.NonNull
    public final RecyclerView issuesGrid;

    /**
     * Filled from R.id.issues_loading_progress. The field name is the camel-case form of the
     * snake-case resource ID, so searching the layout needs the underscore spelling.
     */
    @androidx.annotation.NonNull
    public final ProgressBar issuesLoadingProgress;

    /**
     * Likewise filled from R.id.swipe_refresh_layout.
     */
    @androidx.annotation.NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @androidx.annotation.NonNull
    public final TextView tvClose;

    @androidx.annotation.NonNull
    public final TextView tvDelete;

    @androidx.annotation.NonNull
    public final TextView tvDisSelectAll;

    @androidx.annotation.NonNull
    public final TextView tvNoDownload;

    @androidx.annotation.NonNull
    public final TextView tvRemove;

    @androidx.annotation.NonNull
    public final TextView tvSelectAll;

    private EpaperRichieFragmentBinding(@androidx.annotation.NonNull ThemeableFrameLayout rootView,
            @androidx.annotation.NonNull LinearLayout frameSelection,
            @androidx.annotation.NonNull RecyclerView issuesGrid,
            @androidx.annotation.NonNull ProgressBar issuesLoadingProgress,
            @androidx.annotation.NonNull SwipeRefreshLayout swipeRefreshLayout, @androidx.annotation.NonNull TextView tvClose,
            @androidx.annotation.NonNull TextView tvDelete, @androidx.annotation.NonNull TextView tvDisSelectAll,
            @androidx.annotation.NonNull TextView tvNoDownload, @androidx.annotation.NonNull TextView tvRemove,
            @androidx.annotation.NonNull TextView tvSelectAll) {
        this.rootView = rootView;
        this.frameSelection = frameSelection;
        this.issuesGrid = issuesGrid;
        this.issuesLoadingProgress = issuesLoadingProgress;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.tvClose = tvClose;
        this.tvDelete = tvDelete;
        this.tvDisSelectAll = tvDisSelectAll;
        this.tvNoDownload = tvNoDownload;
        this.tvRemove = tvRemove;
        this.tvSelectAll = tvSelectAll;
    }

    @Override
    @androidx.annotation.NonNull
    public ThemeableFrameLayout getRoot() {
        return rootView;
    }

    /**
     * Equivalent to inflate(inflater, null, false): the view is built without a parent, so no
     * container layout params apply and nothing is attached.
     */
    @androidx.annotation.NonNull
    public static EpaperRichieFragmentBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieFragmentBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
            @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is not forwarded to the inflater. When a parent is given, its layout
        // params are applied, and the addView below attaches only on request, which fails with a
        // null parent.
        View root = inflater.inflate(R.layout.epaper_richie_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieFragmentBinding bind(@androidx.annotation.NonNull View rootView) {
        // Stops at the first missing child view and reports its ID.
        int id;
        // Lookups run in constructor-argument order. If, say, issuesGrid is found but
        // issues_loading_progress is not, id still holds R.id.issues_loading_progress at the
        // break, and swipe_refresh_layout and the later views are never searched.
        missingId: {
            id = R.id.frameSelection;
            LinearLayout frameSelection = ViewBindings.findChildViewById(rootView, id);
            if (frameSelection == null) {
                break missingId;
            }

            id = R.id.issuesGrid;
            RecyclerView issuesGrid = ViewBindings.findChildViewById(rootView, id);
            if (issuesGrid == null) {
                break missingId;
            }

            id = R.id.issues_loading_progress;
            ProgressBar issuesLoadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (issuesLoadingProgress == null) {
                break missingId;
            }

            id = R.id.swipe_refresh_layout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.tvClose;
            TextView tvClose = ViewBindings.findChildViewById(rootView, id);
            if (tvClose == null) {
                break missingId;
            }

            id = R.id.tvDelete;
            TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
            if (tvDelete == null) {
                break missingId;
            }

            id = R.id.tvDisSelectAll;
            TextView tvDisSelectAll = ViewBindings.findChildViewById(rootView, id);
            if (tvDisSelectAll == null) {
                break missingId;
            }

            id = R.id.tvNoDownload;
            TextView tvNoDownload = ViewBindings.findChildViewById(rootView, id);
            if (tvNoDownload == null) {
                break missingId;
            }

            id = R.id.tvRemove;
            TextView tvRemove = ViewBindings.findChildViewById(rootView, id);
            if (tvRemove == null) {
                break missingId;
            }

            id = R.id.tvSelectAll;
            TextView tvSelectAll = ViewBindings.findChildViewById(rootView, id);
            if (tvSelectAll == null) {
                break missingId;
            }

            // The root cast happens only here, after every child was found. A missing child is
            // therefore reported before a root of the wrong class, which surfaces as
            // ClassCastException.
            return new EpaperRichieFragmentBinding((ThemeableFrameLayout) rootView, frameSelection, issuesGrid,
                    issuesLoadingProgress, swipeRefreshLayout, tvClose, tvDelete, tvDisSelectAll, tvNoDownload, tvRemove,
                    tvSelectAll);
        }
        // Reached only by a break. The resource name of the last ID tried goes into the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
