package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.jpush.android.api.JPushInterface
import com.calnotro.social.pulse_app.MainActivity
import com.calnotro.social.pulse_app.R
import kotlin.math.max
import org.json.JSONObject

class MessageNotifier(private val activity: MainActivity) {
    private val prefs = activity.getSharedPreferences("message_notifications", Context.MODE_PRIVATE)
    private var sessionKey: String? = null
    private var account: String? = null
    private var userId: String? = null
    private var currentRingtone: Ringtone? = null
    private var lastRingTime = -2_000L
    private val handler = Handler(Looper.getMainLooper())

    // Chat and message ids must look like UUIDs.
    private val uuidRegex = Regex("^[a-fA-F0-9-]{36}$")

    private fun createBuilder(): Notification.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(activity, "pulse_messages")
        } else {
            Notification.Builder(activity)
        }
    }

    fun onLogin(session: String, nextAccount: String, nextUserId: String?) {
        if (prefs.getString("account", null) != nextAccount) {
            getNotificationManager().cancelAll()
            prefs.edit().clear().putString("account", nextAccount).apply()
        }
        currentRingtone?.stop()
        currentRingtone = null
        sessionKey = session
        account = nextAccount
        userId = nextUserId
        prefs.edit().putString("userId", nextUserId).commit()
        ensureChannel()
    }

    fun canNotify(session: String, chatId: String, messageId: String): Boolean {
        if (session != sessionKey || account == null || !uuidRegex.matches(chatId) || !uuidRegex.matches(messageId)) return false
        if (!getNotificationManager().areNotificationsEnabled()) return false
        ensureChannel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = getNotificationManager().getNotificationChannel("pulse_messages")
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return ForegroundState.shouldNotify(activity, userId ?: "", messageId)
    }

    fun cancelChatNotifications(session: String, chatId: String, messageId: String?) {
        if (session != sessionKey) return
        getNotificationManager().activeNotifications.forEach { item ->
            val extras = item.notification.extras
            val payload = try {
                JSONObject(extras.getString("cn.jpush.android.EXTRA") ?: "{}")
            } catch (_: Exception) {
                JSONObject()
            }
            val local = extras.getString("pulse_chat") == chatId &&
                (messageId == null || extras.getString("pulse_message") == messageId)
            val push = payload.optString("userId") == userId && payload.optString("chatId") == chatId &&
                (messageId == null || payload.optString("messageId") == messageId)
            if (local || push) getNotificationManager().cancel(item.tag, item.id)
        }
    }

    fun onLogout(session: String) {
        if (session != sessionKey) return
        updateBadge(session, 0)
        getNotificationManager().cancelAll()
        currentRingtone?.stop()
        currentRingtone = null
        sessionKey = null
        account = null
        userId = null
        prefs.edit().clear().apply()
        activity.intent?.removeExtra("pulse_notification_account")
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getNotificationManager()
        NotificationChannel("pulse_messages", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT)
            .apply {
                description = "私聊消息与群聊提醒"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setBypassDnd(false)
                setShowBadge(true)
            }
            .also(manager::createNotificationChannel)
    }

    private fun getNotificationManager(): NotificationManager = activity.getSystemService(NotificationManager::class.java)

    fun playAlertSound(session: String, chatId: String, messageId: String) {
        if (!canNotify(session, chatId, messageId)) return
        val audioManager = activity.getSystemService(AudioManager::class.java)
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audioManager.mode != AudioManager.MODE_NORMAL ||
            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
            getNotificationManager().currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        ) return
        val sound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = getNotificationManager().getNotificationChannel("pulse_messages")
            if (channel == null || channel.importance < NotificationManager.IMPORTANCE_DEFAULT) return
            channel.sound ?: return
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastRingTime < 1_800L) return
        try {
            currentRingtone?.stop()
            val ringtone = RingtoneManager.getRingtone(activity, sound) ?: return
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            currentRingtone = ringtone
            lastRingTime = now
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = false
            ringtone.play()
            handler.postDelayed({
                ringtone.stop()
                if (currentRingtone === ringtone) currentRingtone = null
            }, 1_800L)
        } catch (_: Exception) {
        }
    }

    fun updateBadge(session: String, count: Int): Boolean {
        if (session != sessionKey) return true
        val normalizedCount = max(0, count)
        prefs.edit().putInt("badge_count", normalizedCount).apply()
        ensureChannel()
        if (normalizedCount > 0) {
            if (!getNotificationManager().areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = getNotificationManager().getNotificationChannel("pulse_messages")
                if (channel != null && (channel.importance == NotificationManager.IMPORTANCE_NONE || !channel.canShowBadge())) return false
            }
        }
        if (normalizedCount == 0) {
            getNotificationManager().activeNotifications.forEach { item ->
                val isMessageNotification = item.tag == "pulse_unread_badge" ||
                    item.notification.extras.containsKey("pulse_chat") ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && item.notification.channelId == "pulse_messages")
                if (isMessageNotification) getNotificationManager().cancel(item.tag, item.id)
            }
        } else if (getNotificationManager().areNotificationsEnabled()) {
            val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getNotificationManager().getNotificationChannel("pulse_messages") else null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channel?.importance != NotificationManager.IMPORTANCE_NONE) {
                val intent = Intent(activity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val pendingIntent = PendingIntent.getActivity(activity, 4902, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val notification = createBuilder()
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Linkora")
                    .setContentText("你有 $normalizedCount 条未读消息")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setNumber(normalizedCount)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setGroup("pulse_messages_unread")
                    .setGroupSummary(true)
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                            setBadgeIconType(Notification.BADGE_ICON_SMALL)
                        }
                    }
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(null)
                    .setVibrate(null)
                    .build()
                getNotificationManager().notify("pulse_unread_badge", 4902, notification)
            }
        }
        JPushInterface.setBadgeNumber(activity.applicationContext, normalizedCount)
        return true
    }

    fun showMessageNotification(session: String, chatId: String, messageId: String, title: String, body: String) {
        if (!canNotify(session, chatId, messageId)) return
        val tag = "pulse:$account:$chatId:$messageId"
        val intent = Intent(activity, MainActivity::class.java).apply {
            action = "com.calnotro.social.OPEN_NOTIFICATION"
            data = Uri.parse("pulse-notification://$account/$chatId/$messageId")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pulse_notification_account", account)
            putExtra("pulse_notification_chat", chatId)
            putExtra("pulse_notification_message", messageId)
        }
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val publicVersion = createBuilder()
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Linkora")
            .setContentText("你有新消息")
            .build()
        val notification = createBuilder().apply {
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(title.take(100))
            setContentText(body.take(300))
            setStyle(Notification.BigTextStyle().bigText(body.take(300)))
            setCategory(Notification.CATEGORY_MESSAGE)
            setGroup("pulse_messages_unread")
            setNumber(1)
            setVisibility(Notification.VISIBILITY_PRIVATE)
            setPublicVersion(publicVersion)
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setOnlyAlertOnce(true)
            addExtras(Bundle().apply {
                putString("pulse_chat", chatId)
                putString("pulse_message", messageId)
            })
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setDefaults(Notification.DEFAULT_SOUND)
        }.build()
        getNotificationManager().notify(tag, 1, notification)
        // Keep only the 32 newest chat notifications.
        val chatNotifications = getNotificationManager().activeNotifications.filter { item ->
            item.notification.extras.containsKey("pulse_chat")
        }.sortedWith(compareByDescending { it.postTime })
        chatNotifications.drop(32).forEach { item -> getNotificationManager().cancel(item.tag, item.id) }
    }

    fun extractDeepLinkParams(session: String): Map<String, String>? {
        if (session != sessionKey) return null
        val intent = activity.intent ?: return null
        val uri = intent.data
        if (uri?.scheme == "pulse-push") {
            intent.data = null
            val chatId = uri.getQueryParameter("chatId")
            val messageId = uri.getQueryParameter("messageId")
            return if (uri.host == "message" && uri.path == "/open" && uri.getQueryParameter("userId") == userId &&
                chatId != null && messageId != null && uuidRegex.matches(chatId) && uuidRegex.matches(messageId)
            ) {
                mapOf("chatId" to chatId, "messageId" to messageId)
            } else null
        }
        val intentAccount = intent.getStringExtra("pulse_notification_account") ?: return null
        val chatId = intent.getStringExtra("pulse_notification_chat")
        val messageId = intent.getStringExtra("pulse_notification_message")
        intent.removeExtra("pulse_notification_account")
        intent.removeExtra("pulse_notification_chat")
        intent.removeExtra("pulse_notification_message")
        return if (intentAccount == account && chatId != null && messageId != null && uuidRegex.matches(chatId) && uuidRegex.matches(messageId)) {
            mapOf("chatId" to chatId, "messageId" to messageId)
        } else null
    }
}
