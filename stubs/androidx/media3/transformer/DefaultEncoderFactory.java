// Stand-in for media3-transformer (not served by any registry): it keeps the requested settings;
// the transformer stand-in encodes nothing.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    public final boolean enableFallback;
    public final VideoEncoderSettings videoEncoderSettings;
    public final AudioEncoderSettings audioEncoderSettings;

    private DefaultEncoderFactory(Builder builder) {
        enableFallback = builder.enableFallback;
        videoEncoderSettings = builder.videoEncoderSettings;
        audioEncoderSettings = builder.audioEncoderSettings;
    }

    public static final class Builder {
        private boolean enableFallback = true;
        /**
         * Unset encoder settings stay null in this stub, while the library's builder starts each
         * from its DEFAULT settings.
         */
        private VideoEncoderSettings videoEncoderSettings;
        private AudioEncoderSettings audioEncoderSettings;

        public Builder(Context context) {
        }

        public Builder setEnableFallback(boolean enableFallback) {
            this.enableFallback = enableFallback;
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            videoEncoderSettings = settings;
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            audioEncoderSettings = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(this);
        }
    }
}
