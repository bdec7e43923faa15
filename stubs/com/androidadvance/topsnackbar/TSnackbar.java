// Stand-in for the TSnackbar library class TSnackbar: a short message bar (a TextView) laid over
// the top of the given view's screen, removed again after the duration (1.5 s for LENGTH_SHORT).
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    public static final int LENGTH_SHORT = -1;

    private static final int SHORT_DURATION_MILLIS = 1500;

    private final View anchor;
    private final TextView bar;
    private final int durationMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismiss;
    private int actionTextColor;

    private TSnackbar(View anchor, CharSequence text, int duration) {
        this.anchor = anchor;
        // Zero and below all give 1.5 s; in TSnackbar zero is LENGTH_LONG, 2.75 s, and -2 stays
        // until dismissed.
        this.durationMillis = duration > 0 ? duration : SHORT_DURATION_MILLIS;
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(14 * density);
        bar = new TextView(context);
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(padding, padding, padding, padding);
        bar.setElevation(16 * density);
        dismiss = () -> {
            ViewParent parent = bar.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(bar);
            }
        };
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(view, text, duration);
    }

    /**
     * Only stores the color, unlike TSnackbar, which applies it to its action button.
     */
    public TSnackbar setActionTextColor(int color) {
        this.actionTextColor = color;
        return this;
    }

    /**
     * Returns the bare TextView; TSnackbar returns its layout holding the text and action views.
     */
    public View getView() {
        return bar;
    }

    public void show() {
        if (bar.getParent() != null) {
            return;
        }
        ViewGroup host = findHost();
        if (host == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        host.addView(bar, params);
        bar.bringToFront();
        handler.postDelayed(dismiss, durationMillis);
    }

    // The activity's content frame if the view is in one, else the nearest FrameLayout around it.
    private ViewGroup findHost() {
        View content = anchor.getRootView().findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            return (FrameLayout) content;
        }
        View current = anchor;
        while (current != null) {
            if (current instanceof FrameLayout) {
                return (FrameLayout) current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
