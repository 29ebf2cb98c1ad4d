/*
 * Checks that ExitHelper.exit returns at once, leaving a task queued on the main looper whose
 * callback is declared inside ExitHelper.
 */
package com.zenbevio.exit

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ExitHelperTest {
    @Test
    fun exitReturnsAndLeavesTheProcessEndOnTheMainLooper() {
        // The looper is not idled here: running the posted task would end the test JVM.
        ExitHelper.exit(RuntimeEnvironment.getApplication())

        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        // mMessages is the queue's private head field, read by reflection, so this relies on the
        // framework's internal name.
        val next = ReflectionHelpers.getField<Message>(Looper.getMainLooper().queue, "mMessages")
        assertEquals(ExitHelper::class.java, next.callback.javaClass.enclosingClass)
    }
}
