/*
 * Binds the first-issue layout, whose LinearLayout root holds a download button, cover image, text
 * views, three ProgressBars and several frames, and exposes them as typed final fields. inflate
 * builds R.layout.epaper_richie_first_issue and hands it to bind. bind looks up twelve children by
 * ID in a fixed order and calls the private constructor only after all of them are found. The root
 * is exposed twice, through getRoot() and as linearContainer.
 */
package com.zalvetix.mobile.epaper.richie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvetix.mobile.epaper.richie.R;

public final class EpaperRichieFirstIssueBinding implements ViewBinding {
    @androidx.annotation.NonNull
    private final LinearLayout rootView;

    @androidx.annotation.NonNull
    public final Button btnDownload;

    /**
     * Looked up by R.id.container among the root's descendants, so it is a different view from
     * linearContainer, which is the root itself.
     */
    @androidx.annotation.NonNull
    public final LinearLayout container;

    @androidx.annotation.NonNull
    public final ImageView coverImageView;

    @androidx.annotation.NonNull
    public final TextView downloadPercentage;

    @androidx.annotation.NonNull
    public final TextView downloadedIndicator;

    @androidx.annotation.NonNull
    public final ProgressBar downloadingProgressBar;

    /**
     * Typed as FrameLayout here, so the layout must hold a FrameLayout under this ID. Any other
     * class makes the assignment in bind throw ClassCastException rather than the missing-view
     * exception.
     */
    @androidx.annotation.NonNull
    public final FrameLayout frameGradient;

    @androidx.annotation.NonNull
    public final RelativeLayout frameImage;

    @androidx.annotation.NonNull
    public final FrameLayout framePercentage;

    /**
     * Not looked up by ID: bind sets it by casting the root, so it refers to the same LinearLayout
     * as getRoot().
     */
    @androidx.annotation.NonNull
    public final LinearLayout linearContainer;

    @androidx.annotation.NonNull
    public final ProgressBar pgrImage;

    @androidx.annotation.NonNull
    public final ProgressBar preparingProgressBar;

    @androidx.annotation.NonNull
    public final TextView titleTextView;

    /**
     * Private, with bind as its sole caller. The argument order must match the call at the end of
     * bind, because neighbouring parameters share types (three ProgressBars, three TextViews) and
     * a swap would still compile.
     */
    private EpaperRichieFirstIssueBinding(@androidx.annotation.NonNull LinearLayout rootView,
            @androidx.annotation.NonNull Button btnDownload, @androidx.annotation.NonNull LinearLayout container,
            @androidx.annotation.NonNull ImageView coverImageView, @androidx.annotation.NonNull TextView downloadPercentage,
            @androidx.annotation.NonNull TextView downloadedIndicator,
            @androidx.annotation.NonNull ProgressBar downloadingProgressBar,
            @androidx.annotation.NonNull FrameLayout frameGradient,
            @androidx.annotation.NonNull RelativeLayout frameImage,
            @androidx.annotation.NonNull FrameLayout framePercentage,
            @androidx.annotation.NonNull LinearLayout linearContainer, @androidx.annotation.NonNull ProgressBar pgrImage,
            @androidx.annotation.NonNull ProgressBar preparingProgressBar,
            @androidx.annotation.NonNull TextView titleTextView) {
        this.rootView = rootView;
        this.btnDownload = btnDownload;
        this.container = container;
        this.coverImageView = coverImageView;
        this.downloadPercentage = downloadPercentage;
        this.downloadedIndicator = downloadedIndicator;
        this.downloadingProgressBar = downloadingProgressBar;
        this.frameGradient = frameGradient;
        this.frameImage = frameImage;
        this.framePercentage = framePercentage;
        this.linearContainer = linearContainer;
        this.pgrImage = pgrImage;
        this.preparingProgressBar = preparingProgressBar;
        this.titleTextView = titleTextView;
    }

    @Override
    @androidx.annotation.NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false). With no parent, the root's own layout attributes are
     * not applied to any container and nothing is attached.
     */
    @androidx.annotation.NonNull
    public static EpaperRichieFirstIssueBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieFirstIssueBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
            @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so that its layout params apply, while attaching stays false.
        // The addView below does the attaching, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.epaper_richie_first_issue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieFirstIssueBinding bind(@androidx.annotation.NonNull View rootView) {
        // Stops at the first missing child view and reports its ID.
        int id;
        // id is reassigned before each lookup so that, when a lookup returns null and breaks out
        // of the block, id names the view that failed. For example, if btnDownload is present but
        // container is missing, the message reports R.id.container and no later view is searched.
        missingId: {
            id = R.id.btnDownload;
            Button btnDownload = ViewBindings.findChildViewById(rootView, id);
            if (btnDownload == null) {
                break missingId;
            }

            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.coverImageView;
            ImageView coverImageView = ViewBindings.findChildViewById(rootView, id);
            if (coverImageView == null) {
                break missingId;
            }

            id = R.id.downloadPercentage;
            TextView downloadPercentage = ViewBindings.findChildViewById(rootView, id);
            if (downloadPercentage == null) {
                break missingId;
            }

            id = R.id.downloadedIndicator;
            TextView downloadedIndicator = ViewBindings.findChildViewById(rootView, id);
            if (downloadedIndicator == null) {
                break missingId;
            }

            id = R.id.downloadingProgressBar;
            ProgressBar downloadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (downloadingProgressBar == null) {
                break missingId;
            }

            id = R.id.frameGradient;
            FrameLayout frameGradient = ViewBindings.findChildViewById(rootView, id);
            if (frameGradient == null) {
                break missingId;
            }

            id = R.id.frameImage;
            RelativeLayout frameImage = ViewBindings.findChildViewById(rootView, id);
            if (frameImage == null) {
                break missingId;
            }

            id = R.id.framePercentage;
            FrameLayout framePercentage = ViewBindings.findChildViewById(rootView, id);
            if (framePercentage == null) {
                break missingId;
            }

            // The root itself becomes linearContainer. This cast throws ClassCastException if the
            // bound view is not a LinearLayout, and it sits between lookups without changing id.
            LinearLayout linearContainer = (LinearLayout) rootView;

            id = R.id.pgrImage;
            ProgressBar pgrImage = ViewBindings.findChildViewById(rootView, id);
            if (pgrImage == null) {
                break missingId;
            }

            id = R.id.preparingProgressBar;
            ProgressBar preparingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (preparingProgressBar == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            return new EpaperRichieFirstIssueBinding((LinearLayout) rootView, btnDownload, container, coverImageView,
                    downloadPercentage, downloadedIndicator, downloadingProgressBar, frameGradient, frameImage,
                    framePercentage, linearContainer, pgrImage, preparingProgressBar, titleTextView);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its
        // package:type/name form for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
