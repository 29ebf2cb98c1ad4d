/*
 * Checks ViewVisibilityTracker in a Robolectric activity: the view sits in a padded FrameLayout,
 * tracking starts, and each layout pass, run by idling the main looper, must refresh position,
 * size and visibility. Detaching the view resets to a null position, zero size and GONE.
 * stopTracking instead leaves position at 0, 0 and ignores later passes.
 */
package com.unity3d.mediation.utilities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewVisibilityTrackerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The padding moves the view away from the container's corner, so a position stuck at 0, 0
     * cannot pass by chance.
     */
    private val container = FrameLayout(activity).apply { setPadding(20, 30, 0, 0) }
    private val view = View(activity)
    private val tracker = ViewVisibilityTracker(view)

    /**
     * requestLayout only schedules a pass; idling the main looper runs it before the asserts.
     */
    private fun layoutPass() {
        view.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertState(x: Int, y: Int, width: Int, height: Int, visibility: ViewVisibilityTracker.Visibility) {
        assertEquals(x to y, tracker.position.get().let { it.screenX to it.screenY })
        assertEquals(width to height, tracker.width.get() to tracker.height.get())
        assertEquals(visibility, tracker.visibility.get())
    }

    @Test
    fun tracksTheViewOnEachLayoutPass() {
        activity.setContentView(container)
        container.addView(view, FrameLayout.LayoutParams(100, 50))
        tracker.startTracking()
        layoutPass()
        // The expected place is read from the view itself, so it holds whatever offset padding and
        // window decor add.
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        assertState(location[0], location[1], 100, 50, ViewVisibilityTracker.Visibility.VISIBLE)

        view.visibility = View.INVISIBLE
        layoutPass()
        assertEquals(ViewVisibilityTracker.Visibility.INVISIBLE, tracker.visibility.get())

        container.removeView(view)
        // No layout is requested here, so the reset comes from the detach alone.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(tracker.position.get())
        assertEquals(0 to 0, tracker.width.get() to tracker.height.get())
        assertEquals(ViewVisibilityTracker.Visibility.GONE, tracker.visibility.get())
    }

    @Test
    fun stopTrackingResetsTheStateAndStopsUpdates() {
        activity.setContentView(container)
        container.addView(view, FrameLayout.LayoutParams(100, 50))
        tracker.startTracking()
        layoutPass()

        tracker.stopTracking()
        assertState(0, 0, 0, 0, ViewVisibilityTracker.Visibility.GONE)
        layoutPass()
        tracker.stopTracking()
        assertState(0, 0, 0, 0, ViewVisibilityTracker.Visibility.GONE)
    }
}
