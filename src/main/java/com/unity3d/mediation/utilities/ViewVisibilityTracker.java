/*
 * Mirrors an Android view's screen position, measured size and visibility into atomic fields that
 * other threads can read. startTracking registers a global layout listener that refreshes all four
 * values on each layout pass, and stopTracking unregisters it and resets them. Before the first
 * pass the fields hold position (0, 0), zero size and GONE.
 */
package com.unity3d.mediation.utilities;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ViewVisibilityTracker {
    public final View view;

    public final AtomicReference<Position> position;

    public final AtomicInteger width = new AtomicInteger(0);

    public final AtomicInteger height = new AtomicInteger(0);

    public final AtomicReference<Visibility> visibility;

    public ViewVisibilityTracker(View view) {
        this.view = view;
        this.position = new AtomicReference<>(new Position(0, 0));
        this.visibility = new AtomicReference<>(toVisibility(View.GONE));
    }

    // Called on every global layout pass; a detached view has no position
    private void refreshState() {
        if (view.isAttachedToWindow()) {
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            position.set(new Position(pos[0], pos[1]));
            width.set(view.getMeasuredWidth());
            height.set(view.getMeasuredHeight());
            // This is the view's own visibility flag, so a visible view inside a hidden parent
            // still reads VISIBLE.
            visibility.set(toVisibility(view.getVisibility()));
        } else {
            position.set(null);
            width.set(0);
            height.set(0);
            visibility.set(Visibility.GONE);
        }
    }

    /**
     * Any value other than VISIBLE or INVISIBLE, including View.GONE, maps to GONE.
     */
    public final Visibility toVisibility(int systemVisibility) {
        switch (systemVisibility) {
            case View.VISIBLE:
                return Visibility.VISIBLE;
            case View.INVISIBLE:
                return Visibility.INVISIBLE;
            default:
                return Visibility.GONE;
        }
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public void startTracking() {
        // Removing the earlier listener first keeps repeated startTracking calls from leaving two
        // listeners registered.
        if(null != layoutListener) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        // Each method reference is a new object, so the field keeps it for the later removal call.
        layoutListener = this::refreshState;

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stopTracking() {
        if(null != layoutListener) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

            // After stopping, position reads (0, 0), whereas a detached view reads null, so
            // readers must handle both.
            position.set(new Position(0, 0));
            width.set(0);
            height.set(0);
            visibility.set(Visibility.GONE);

            layoutListener = null;
        }
    }

    /**
     * Immutable, so one set call publishes x and y from the same layout pass together.
     */
    public static class Position {
        public final int screenX;
        public final int screenY;

        public Position(int screenX, int screenY) {
            this.screenX = screenX;
            this.screenY = screenY;
        }
    }

    public enum Visibility {
        GONE,
        VISIBLE,
        INVISIBLE;
    }
}
