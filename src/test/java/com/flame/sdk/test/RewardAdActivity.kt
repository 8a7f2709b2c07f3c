package com.flame.sdk.test

import android.app.Activity

/** An ad SDK's own screen is the SDK's part: this one stands in for it, under a listed prefix. */
class RewardAdActivity : Activity()
