package com.calnotro.social.pulse_app

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Counts, lists and clears the complete cached videos for `pulse/video`. Its behaviour is the
// issue "Video cache player and cache maintenance work through pulse/video".
class VideoCacheMaintenanceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        throw UnsupportedOperationException()
}
