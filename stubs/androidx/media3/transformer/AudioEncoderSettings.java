// Stand-in for media3-transformer (not served by any registry): requested encoder settings.
package androidx.media3.transformer;

/**
 * In this stub, equal fields do not make two settings equal, unlike in media3, whose equals
 * compares them.
 */
public final class AudioEncoderSettings {
    public final int bitrate;
    public final int profile;

    private AudioEncoderSettings(int bitrate, int profile) {
        this.bitrate = bitrate;
        this.profile = profile;
    }

    public static final class Builder {
        private int bitrate = -1;
        private int profile = -1;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setProfile(int profile) {
            this.profile = profile;
            return this;
        }

        public AudioEncoderSettings build() {
            return new AudioEncoderSettings(bitrate, profile);
        }
    }
}
