package unnamed

import android.app.Activity
import android.app.NotificationManager
import org.json.JSONObject

object ForegroundState {
    /**
     * False while the app is in front (its activity has the window focus), and for a message that
     * a notification already shows, local (extra "pulse_message") or push (the JPush extra's
     * messageId for the same userId).
     */
    fun shouldNotify(activity: Activity, userId: String, messageId: String): Boolean {
        if (activity.hasWindowFocus()) return false
        val manager = activity.getSystemService(NotificationManager::class.java)
        return manager.activeNotifications.none { item ->
            val extras = item.notification.extras
            val payload = try {
                JSONObject(extras.getString("cn.jpush.android.EXTRA") ?: "{}")
            } catch (_: Exception) {
                JSONObject()
            }
            extras.getString("pulse_message") == messageId ||
                (payload.optString("userId") == userId && payload.optString("messageId") == messageId)
        }
    }
}
