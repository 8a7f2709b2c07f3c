package com.calnotro.social.pulse_app

import android.app.Activity

// The full-screen cache player that `pulse/video` open starts for a result. Its behaviour is the
// issue "Video cache player and cache maintenance work through pulse/video".
class VideoCacheActivity : Activity()
