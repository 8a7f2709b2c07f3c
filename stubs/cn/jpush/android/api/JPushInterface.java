// Stand-in for the JPush client (cn.jpush.android.api, not served by any registry). Setting the
// launcher badge is the device's part: the stand-in logs the number it was given.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void setBadgeNumber(Context context, int num) {
        Log.i("JPushInterface", "setBadgeNumber " + num);
    }
}
