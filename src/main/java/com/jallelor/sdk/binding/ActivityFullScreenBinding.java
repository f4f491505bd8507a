/*
 * Builds a typed holder for the views of the activity_full_screen layout, either by inflating that
 * layout or by binding an already inflated root. Both inflate overloads end in bind, which looks
 * up each required child by id in a fixed order and fails on the first one it cannot find. The
 * root must be a FrameLayout, and it is stored twice: once as rootLayout and once as frameLayout.
 * No field changes after construction.
 */
package com.jallelor.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.jallelor.sdk.R;
import com.jallelor.sdk.graphics.jallelor.OpenGLRenderer;
import com.jallelor.sdk.ui.views.HovalayView;
import com.jallelor.sdk.ui.views.LivenessDebugOverlay;
import com.jallelor.sdk.ui.views.ShimmeringImageView;

import androidx.viewbinding.ViewBindings;

public final class ActivityFullScreenBinding {
    public final ImageView closeButton;
    public final SwitchCompat debugOverlaySwitch;
    /**
     * Holds the same root view as rootLayout, since bind passes the root for both.
     */
    public final FrameLayout frameLayout;
    public final LinearLayout header;
    public final HovalayView hovalView;
    public final ImageView histogramPreView;
    public final ShimmeringImageView jallelorLogoImageView;
    public final LivenessDebugOverlay livenessDebugOverlay;
    public final ImageView logoImageView;
    public final TextView promptTextView;
    public final OpenGLRenderer rendererView;
    /**
     * The inflated or bound root, exposed through getRootLayout and getRoot.
     */
    private final FrameLayout rootLayout;
    public final AppCompatTextView textViewDebug;
    public final AppCompatTextView titleTextView;

    public FrameLayout getRootLayout() {
        return this.rootLayout;
    }

    /**
     * Inflates with no parent and does not attach. Under LayoutInflater rules, the root's layout
     * parameters are then not resolved against any container.
     */
    public static ActivityFullScreenBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false and adds the view itself afterwards, so bind
     * receives the layout's own root rather than the parent. viewGroup may be null only when
     * attachToParent is false; otherwise addView throws.
     */
    public static ActivityFullScreenBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflated = layoutInflater.inflate(R.layout.activity_full_screen, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflated);
        }
        return bind(inflated);
    }

    /**
     * Checks twelve required children in order: close button, switch, header, oval view,
     * histogram, shimmer logo, debug overlay, logo, prompt, renderer, debug text and title. The
     * first null lookup stops the search. Casts throw ClassCastException if an id belongs to a
     * view of another type.
     */
    public static ActivityFullScreenBinding bind(View view) {
        SwitchCompat switchCompat;
        // Holds the id of the view currently looked up, so a missing one can be reported
        int viewId = R.id.jallelor__closeButtonImageView;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, viewId);
        // The assignment inside the condition updates viewId before the switch lookup, so a
        // missing switch is reported by its own id. If the close button is missing,
        // short-circuiting leaves viewId on the close-button id.
        if (imageView != null && (switchCompat = (SwitchCompat) ViewBindings.findChildViewById(view, (viewId = R.id.jallelor__debugOverlaySwitch))) != null) {
            // Cast happens only after the first two lookups succeed; a non-FrameLayout root fails
            // here with ClassCastException.
            FrameLayout frameLayout = (FrameLayout) view;
            viewId = R.id.jallelor__header;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
            if (linearLayout != null) {
                viewId = R.id.jallelor__hovalView;
                HovalayView hovalayView = (HovalayView) ViewBindings.findChildViewById(view, viewId);
                if (hovalayView != null) {
                    viewId = R.id.jallelor__imageHistogramPreView;
                    ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, viewId);
                    if (imageView2 != null) {
                        viewId = R.id.jallelor__jallelorLogoImageView;
                        ShimmeringImageView shimmeringImageView = (ShimmeringImageView) ViewBindings.findChildViewById(view, viewId);
                        if (shimmeringImageView != null) {
                            viewId = R.id.jallelor__liveness_debug_overlay;
                            LivenessDebugOverlay livenessDebugOverlay = (LivenessDebugOverlay) ViewBindings.findChildViewById(view, viewId);
                            if (livenessDebugOverlay != null) {
                                viewId = R.id.jallelor__logoImageView;
                                ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, viewId);
                                if (imageView3 != null) {
                                    viewId = R.id.jallelor__promptTextView;
                                    TextView textView = (TextView) ViewBindings.findChildViewById(view, viewId);
                                    if (textView != null) {
                                        viewId = R.id.jallelor__rendererView;
                                        OpenGLRenderer openGLRenderer = (OpenGLRenderer) ViewBindings.findChildViewById(view, viewId);
                                        if (openGLRenderer != null) {
                                            viewId = R.id.jallelor__textViewDebug;
                                            AppCompatTextView appCompatTextView = (AppCompatTextView) ViewBindings.findChildViewById(view, viewId);
                                            if (appCompatTextView != null) {
                                                viewId = R.id.jallelor__titleTextView;
                                                AppCompatTextView appCompatTextView2 = (AppCompatTextView) ViewBindings.findChildViewById(view, viewId);
                                                if (appCompatTextView2 != null) {
                                                    // The root is passed first as rootLayout and again
                                                    // as frameLayout.
                                                    return new ActivityFullScreenBinding((FrameLayout) view, imageView, switchCompat, frameLayout, linearLayout, hovalayView, imageView2, shimmeringImageView, livenessDebugOverlay, imageView3, textView, openGLRenderer, appCompatTextView, appCompatTextView2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, so viewId still names the one that failed. For
        // example, if the header is absent, viewId is R.id.jallelor__header and the message ends
        // with its full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
    }

    /**
     * Private, so instances come only from bind. The argument order must match the field
     * assignments below.
     */
    private ActivityFullScreenBinding(FrameLayout frameLayout, ImageView imageView, SwitchCompat switchCompat, FrameLayout frameLayout2, LinearLayout linearLayout, HovalayView hovalayView, ImageView imageView2, ShimmeringImageView shimmeringImageView, LivenessDebugOverlay livenessDebugOverlay, ImageView imageView3, TextView textView, OpenGLRenderer openGLRenderer, AppCompatTextView appCompatTextView, AppCompatTextView appCompatTextView2) {
        this.rootLayout = frameLayout;
        this.closeButton = imageView;
        this.debugOverlaySwitch = switchCompat;
        this.frameLayout = frameLayout2;
        this.header = linearLayout;
        this.hovalView = hovalayView;
        this.histogramPreView = imageView2;
        this.jallelorLogoImageView = shimmeringImageView;
        this.livenessDebugOverlay = livenessDebugOverlay;
        this.logoImageView = imageView3;
        this.promptTextView = textView;
        this.rendererView = openGLRenderer;
        this.textViewDebug = appCompatTextView;
        this.titleTextView = appCompatTextView2;
    }

    /**
     * Returns the same object as getRootLayout, typed as a plain View.
     */
    public View getRoot() {
        return getRootLayout();
    }
}
