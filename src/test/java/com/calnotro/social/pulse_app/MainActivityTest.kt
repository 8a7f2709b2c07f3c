/*
 * Launches MainActivity and checks that its Flutter engine registered exactly the expected
 * channels and platform view types. It then sends one light call through each channel and creates
 * each view type once, to show that every handler answers. The channel and view lists are compared
 * as ordered lists. Adding, removing or reordering a registration in the activity therefore fails
 * this test, even if every handler still works.
 */
package com.calnotro.social.pulse_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as the launcher does: MainActivity with the Flutter stand-in playing Dart. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndServesEveryChannel() {
        val controller = launch()
        val activity = controller.get()
        val engine = activity.flutterEngine
        val channels = engine.dartExecutor.channels().toList()
        val views = engine.platformViewsController.viewTypes().toList()
        println("MainActivity registered channels: $channels")
        println("MainActivity registered platform views: $views")
        assertEquals(
            listOf(
                "pulse/files", "pulse/ad_reward", "flame_native_ad", "flame_native_ad/events",
                "pulse/notifications", "pulse/orientation", "pulse/update", "pulse/video_prepare",
                "pulse/video", "pulse/voice",
            ),
            channels,
        )
        assertEquals(listOf("flame_native_ad/view", "linkora/post-video"), views)

        // Each call uses arguments that get a quick answer with little side effect. For example,
        // readCached with the key "bad" answers a null value rather than an error code. A
        // video_prepare cancel with nothing prepared still answers exactly once.
        assertTrue((activity.call("pulse/files", "newDownloadFile").value as String).endsWith(".bin"))
        assertNull(activity.call("pulse/ad_reward", "state", mapOf("phase" to "hidden")).errorCode)
        assertEquals(false, activity.call("flame_native_ad", "isReady").value)
        assertEquals(false, activity.call("pulse/notifications", "canNotify", mapOf("session" to "s", "chatId" to "c", "messageId" to "m")).value)
        assertEquals(mapOf("state" to "idle"), activity.call("pulse/update", "downloadStatus", mapOf("version" to 1)).await().value)
        assertEquals(1, activity.call("pulse/video_prepare", "cancel").answered)
        assertNull(activity.call("pulse/video", "readCached", mapOf("key" to "bad")).value)
        assertEquals(false, (activity.call("pulse/voice", "position").value as Map<*, *>)["playing"])
        // Listening on the orientation stream must emit the current orientation at once, before
        // any rotation happens. The default portrait display gives "DeviceOrientation.portraitUp"
        // as the only event.
        val orientation = Events()
        assertTrue(engine.dartExecutor.listen("pulse/orientation", null, orientation))
        assertTrue(engine.dartExecutor.listen("flame_native_ad/events", null, Events()))
        assertEquals(listOf("DeviceOrientation.portraitUp"), orientation.received)
        assertNotNull(engine.platformViewsController.createView(activity, "flame_native_ad/view", 1, mapOf("instanceId" to "a")))
        // The post-video view is disposed without ever getting a surface, so its teardown must
        // cope with a view that never started playing.
        val post = engine.platformViewsController.createView(activity, "linkora/post-video", 2, mapOf("session" to "s"))
        post.dispose()
        // No handler may finish the activity while serving these calls.
        assertFalse(activity.isFinishing)
    }
}
