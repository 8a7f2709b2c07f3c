/*
 * Checks the orientation event stream. Listening sends the current orientation, and a display
 * rotation followed by a configuration change sends the new one. Nothing is sent while the
 * activity is paused, and resuming sends the orientation reached in the meantime. In these
 * expectations ROTATION_90 maps to landscapeLeft and ROTATION_270 to landscapeRight.
 */
package com.calnotro.social.pulse_app

import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class OrientationEventsTest {
    @Test
    fun sendsTheCurrentOrientationOnListenThenEachChangeUntilPaused() {
        val controller = launch()
        val events = Events()
        controller.get().flutterEngine.dartExecutor.listen("pulse/orientation", null, events)
        assertEquals(listOf("DeviceOrientation.portraitUp"), events.received)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        display.setRotation(Surface.ROTATION_90)
        idleMain()
        controller.configurationChange(controller.get().resources.configuration)
        idleMain()
        assertEquals(listOf("DeviceOrientation.portraitUp", "DeviceOrientation.landscapeLeft"), events.received)

        controller.pause()
        display.setRotation(Surface.ROTATION_270)
        idleMain()
        // The ROTATION_270 change made while paused adds nothing; it is reported only after
        // resume.
        assertEquals(2, events.received.size)
        controller.resume()
        idleMain()
        assertEquals("DeviceOrientation.landscapeRight", events.received.last())
    }
}
