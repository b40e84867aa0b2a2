/*
 * Wraps the header layout in an object holding typed references to its root LinearLayout, an
 * article TextView and a line view, so callers need no lookups of their own. Both inflate
 * overloads end in bind, which is the only caller of the private constructor, so every instance
 * has passed the same checks.
 */
package com.zalvetix.mobile.epaper.richie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvetix.mobile.epaper.richie.R;

public final class EpaperHeaderBinding implements ViewBinding {
    @androidx.annotation.NonNull
    private final LinearLayout rootView;

    /**
     * Set by casting the root in bind rather than by an ID lookup, so this field and getRoot()
     * return the same LinearLayout.
     */
    @androidx.annotation.NonNull
    public final LinearLayout llContainerHeader;

    @androidx.annotation.NonNull
    public final TextView tvHeaderArticle;

    @androidx.annotation.NonNull
    public final View viewLine;

    private EpaperHeaderBinding(@androidx.annotation.NonNull LinearLayout rootView,
            @androidx.annotation.NonNull LinearLayout llContainerHeader,
            @androidx.annotation.NonNull TextView tvHeaderArticle, @androidx.annotation.NonNull View viewLine) {
        this.rootView = rootView;
        this.llContainerHeader = llContainerHeader;
        this.tvHeaderArticle = tvHeaderArticle;
        this.viewLine = viewLine;
    }

    @Override
    @androidx.annotation.NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @androidx.annotation.NonNull
    public static EpaperHeaderBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @androidx.annotation.NonNull
    public static EpaperHeaderBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
            @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so that its layout params apply, but the inflater never attaches
        // the view. The add happens below only on request, so a true flag with a null parent fails
        // at addView.
        View root = inflater.inflate(R.layout.epaper_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static EpaperHeaderBinding bind(@androidx.annotation.NonNull View rootView) {
        // Stops at the first missing child view and reports its ID.
        int id;
        missingId: {
            // The root is cast before any child lookup and without touching id, so a root that is
            // not a LinearLayout throws ClassCastException rather than the missing-view exception.
            LinearLayout llContainerHeader = (LinearLayout) rootView;

            id = R.id.tvHeaderArticle;
            TextView tvHeaderArticle = ViewBindings.findChildViewById(rootView, id);
            if (tvHeaderArticle == null) {
                break missingId;
            }

            id = R.id.viewLine;
            View viewLine = ViewBindings.findChildViewById(rootView, id);
            if (viewLine == null) {
                break missingId;
            }

            return new EpaperHeaderBinding((LinearLayout) rootView, llContainerHeader, tvHeaderArticle, viewLine);
        }
        // Here id holds the last ID tried. For example, if the article text view was found but the
        // line view was not, id is R.id.viewLine, and that ID's resource name goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
