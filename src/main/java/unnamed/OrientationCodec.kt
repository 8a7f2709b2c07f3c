/*
 * Maps each of the four platform-channel device orientations to the string the Dart side uses; the
 * when is exhaustive, so a new enum value breaks compilation until it gets a branch.
 */
package unnamed

import io.flutter.embedding.engine.systemchannels.PlatformChannel

object OrientationCodec {
    /** The name Flutter gives the orientation, such as "DeviceOrientation.portraitUp". */
    fun encode(orientation: PlatformChannel.DeviceOrientation): String = when (orientation) {
        PlatformChannel.DeviceOrientation.PORTRAIT_UP -> "DeviceOrientation.portraitUp"
        PlatformChannel.DeviceOrientation.PORTRAIT_DOWN -> "DeviceOrientation.portraitDown"
        PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT -> "DeviceOrientation.landscapeLeft"
        PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT -> "DeviceOrientation.landscapeRight"
    }
}
