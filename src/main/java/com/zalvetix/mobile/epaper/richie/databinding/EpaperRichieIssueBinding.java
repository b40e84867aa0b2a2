/*
 * Binds one issue item layout: a LinearLayout root with a download button, cover image, three
 * TextViews, three ProgressBars and three frames. inflate builds R.layout.epaper_richie_issue and
 * passes it to bind, which resolves twelve children by ID in a fixed order before the private
 * constructor runs. Unlike EpaperRichieFirstIssueBinding and EpaperRichieIssueNakoBinding, this
 * class has no separate field for the root, so it is reached only through getRoot().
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

public final class EpaperRichieIssueBinding implements ViewBinding {
    @androidx.annotation.NonNull
    private final LinearLayout rootView;

    @androidx.annotation.NonNull
    public final Button btnDownload;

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
     * Held as a plain View, so any view class under R.id.frameGradient binds, but callers get only
     * View methods. EpaperRichieFirstIssueBinding types the same ID as FrameLayout.
     */
    @androidx.annotation.NonNull
    public final View frameGradient;

    @androidx.annotation.NonNull
    public final RelativeLayout frameImage;

    @androidx.annotation.NonNull
    public final FrameLayout framePercentage;

    @androidx.annotation.NonNull
    public final ProgressBar pgrImage;

    @androidx.annotation.NonNull
    public final ProgressBar preparingProgressBar;

    @androidx.annotation.NonNull
    public final TextView titleTextView;

    /**
     * Private, with bind as its sole caller. The twelve child arguments follow the lookup order in
     * bind. Three ProgressBars and three TextViews must keep their positions, because a swap still
     * compiles.
     */
    private EpaperRichieIssueBinding(@androidx.annotation.NonNull LinearLayout rootView,
            @androidx.annotation.NonNull Button btnDownload, @androidx.annotation.NonNull LinearLayout container,
            @androidx.annotation.NonNull ImageView coverImageView, @androidx.annotation.NonNull TextView downloadPercentage,
            @androidx.annotation.NonNull TextView downloadedIndicator,
            @androidx.annotation.NonNull ProgressBar downloadingProgressBar,
            @androidx.annotation.NonNull View frameGradient, @androidx.annotation.NonNull RelativeLayout frameImage,
            @androidx.annotation.NonNull FrameLayout framePercentage, @androidx.annotation.NonNull ProgressBar pgrImage,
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
     * Same as inflate(inflater, null, false): no parent, so no container layout params and no
     * attachment.
     */
    @androidx.annotation.NonNull
    public static EpaperRichieIssueBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieIssueBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
            @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is forwarded only for layout params, and the inflater call never attaches, so
        // the view is added at most once, by addView below. A null parent with attachToParent true
        // fails there.
        View root = inflater.inflate(R.layout.epaper_richie_issue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static EpaperRichieIssueBinding bind(@androidx.annotation.NonNull View rootView) {
        // Stops at the first missing child view and reports its ID.
        int id;
        // Each lookup first stores its ID in id, and a null result breaks out with that ID. For
        // example, a layout lacking R.id.pgrImage but holding every view before it fails naming
        // pgrImage, and preparingProgressBar and titleTextView are not searched.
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
            // findChildViewById takes its return type from the target variable. A declared type
            // that does not match the layout therefore becomes a ClassCastException on assignment,
            // not the missing-view exception.
            View frameGradient = ViewBindings.findChildViewById(rootView, id);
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

            // The root is cast only here, after all twelve lookups succeed. A root that is not a
            // LinearLayout therefore throws ClassCastException instead of returning a binding.
            return new EpaperRichieIssueBinding((LinearLayout) rootView, btnDownload, container, coverImageView,
                    downloadPercentage, downloadedIndicator, downloadingProgressBar, frameGradient, frameImage,
                    framePercentage, pgrImage, preparingProgressBar, titleTextView);
        }
        // Reached only by a break out of the block. The label and this String share the name
        // missingId without clash, since Java keeps labels and variables apart. The string is the
        // readable name of the last ID tried.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
