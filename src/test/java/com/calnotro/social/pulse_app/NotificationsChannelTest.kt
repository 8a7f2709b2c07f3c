/*
 * Tests the session rules of the notifications channel. Setup logs in account "alice" with user id
 * "u1" under session "s1", then drops window focus so the app counts as in the background. Tests
 * send calls through notify, which always adds session "s1". Results are read back from the
 * NotificationManager shadow, the delivered intents, the log and ShadowMediaPlayer. Calls must
 * come in order: login must precede show or canNotify, and focus must be off for any notification
 * to be allowed.
 */
package com.calnotro.social.pulse_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.media.AudioManager
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NotificationsChannelTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var manager: NotificationManager
    /**
     * Random UUIDs are well-formed chat and message ids; a short id such as "x" is refused in
     * refusesStaleSessionsMalformedIdsAndTheAppInFront.
     */
    private val chat = UUID.randomUUID().toString()
    private val message = UUID.randomUUID().toString()

    @Before
    fun start() {
        controller = launch()
        activity = controller.get()
        manager = activity.getSystemService(NotificationManager::class.java)
        // The app is behind another one: its activity has no window focus.
        controller.windowFocusChanged(false)
        notify("login", "account" to "alice", "userId" to "u1")
    }

    /**
     * The test's own pairs are spread after the session entry, and mapOf keeps the last value for
     * a duplicate key, so a test may override "session".
     */
    private fun notify(method: String, vararg arguments: Pair<String, Any?>) =
        activity.call("pulse/notifications", method, mapOf("session" to "s1", *arguments))

    private fun show(chatId: String = chat, messageId: String = message) =
        notify("show", "chatId" to chatId, "messageId" to messageId, "title" to "Bob", "body" to "hi")

    @Test
    fun showPostsAMessageNotificationThatOpensTheChatOnce() {
        // canNotify is true before this message is shown and false afterwards, so one message id
        // is announced at most once.
        assertEquals(true, notify("canNotify", "chatId" to chat, "messageId" to message).value)
        show()
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Bob", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(message, posted.extras.getString("pulse_message"))
        // The public version, used on a locked screen, carries a fixed text rather than the body
        // "hi".
        assertEquals("你有新消息", posted.publicVersion.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(false, notify("canNotify", "chatId" to chat, "messageId" to message).value)

        // Feeding the notification's own content intent back to the activity queues a deep link.
        // The first deepLink call returns it and the second returns null, so the link is consumed
        // once.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals(mapOf("chatId" to chat, "messageId" to message), notify("deepLink").value)
        assertNull(notify("deepLink").value)
    }

    @Test
    fun aPushLinkOpensTheChatOfTheLoggedInUserOnly() {
        // The push link's userId must match the logged-in user: "u1" opens the chat, while "u2"
        // leaves no pending link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pulse-push://message/open?userId=u1&chatId=$chat&messageId=$message")))
        assertEquals(mapOf("chatId" to chat, "messageId" to message), notify("deepLink").value)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pulse-push://message/open?userId=u2&chatId=$chat&messageId=$message")))
        assertNull(notify("deepLink").value)
    }

    @Test
    fun keepsTheNewest32AndCancelsAChat() {
        // Each notification is posted a millisecond after the one before, so "newest" is defined.
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)) }
        // Thirty-three distinct messages in one chat leave 32 active, so the oldest is dropped
        // once the limit is reached.
        repeat(33) { show(messageId = UUID.randomUUID().toString()); later() }
        assertEquals(32, manager.activeNotifications.size)
        // A notification in another chat must survive cancelChat for the first chat, which leaves
        // exactly one active.
        show(chatId = UUID.randomUUID().toString())
        notify("cancelChat", "chatId" to chat)
        assertEquals(1, manager.activeNotifications.size)
    }

    @Test
    fun badgeShowsTheUnreadSummaryAndZeroClearsIt() {
        ShadowLog.clear()
        show()
        assertEquals(true, notify("badge", "count" to 3).value)
        // The count is posted as a summary notification tagged "pulse_unread_badge" whose number
        // is the count. The log shows the same count was also passed on as setBadgeNumber.
        val summary = manager.activeNotifications.single { it.tag == "pulse_unread_badge" }
        assertEquals(3, summary.notification.number)
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").any { it.msg == "setBadgeNumber 3" })
        // Zero removes the summary and the message notification shown before it, leaving none
        // active.
        notify("badge", "count" to 0)
        assertEquals(0, manager.activeNotifications.size)
        assertEquals("setBadgeNumber 0", ShadowLog.getLogsForTag("JPushInterface").last().msg)
    }

    @Test
    fun playAlertRingsAtMostEvery1800MsAndNotWhenSilenced() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every shadow player reports a 500 ms duration, and each player the channel creates is
        // collected so the test can count started ones.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val alert = arrayOf("chatId" to chat, "messageId" to message)
        // The notification stream gets a nonzero volume before any alert is expected to sound.
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        fun playing() = players.count { it.state == ShadowMediaPlayer.State.STARTED }
        notify("playAlert", *alert)
        val created = players.size
        // A second alert right after the first creates no new player, and only one player is
        // started.
        notify("playAlert", *alert)
        assertEquals(created, players.size)
        assertEquals(1, playing())
        // After 1800 ms of clock time nothing is playing. The next alert is refused while the
        // ringer is silent and sounds again once the ringer is normal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertEquals(0, playing())
        activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        notify("playAlert", *alert)
        assertEquals(0, playing())
        activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_NORMAL
        notify("playAlert", *alert)
        assertEquals(1, playing())
    }

    @Test
    fun refusesStaleSessionsMalformedIdsAndTheAppInFront() {
        // Session "old" does not match the logged-in "s1", so canNotify answers false.
        assertEquals(false, activity.call("pulse/notifications", "canNotify", mapOf("session" to "old", "chatId" to chat, "messageId" to message)).value)
        assertEquals(false, notify("canNotify", "chatId" to "x", "messageId" to message).value)
        // show with only a chatId, lacking messageId, title and body, answers the error code
        // "invalid_args".
        assertEquals("invalid_args", notify("show", "chatId" to chat).errorCode)
        controller.windowFocusChanged(true)
        assertEquals(false, notify("canNotify", "chatId" to chat, "messageId" to message).value)
        controller.windowFocusChanged(false)
        show()
        // A logout under a stale session leaves the notification in place; only logout under "s1"
        // clears it and disables canNotify.
        activity.call("pulse/notifications", "logout", mapOf("session" to "old"))
        assertEquals(1, manager.activeNotifications.size)
        notify("logout")
        assertEquals(0, manager.activeNotifications.size)
        assertEquals(false, notify("canNotify", "chatId" to chat, "messageId" to message).value)
    }

    @Test
    fun aNewAccountClearsTheOldOnesNotifications() {
        show()
        // Logging a different account in under the same session cancels the previous account's
        // notifications.
        notify("login", "account" to "bob", "userId" to "u2")
        assertEquals(0, manager.activeNotifications.size)
    }
}
