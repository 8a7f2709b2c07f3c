// Stand-in for media3-transformer (not served by any registry): requested encoder settings.
package androidx.media3.transformer;

/**
 * In this stub, equal fields do not make two settings equal, unlike in media3, whose equals
 * compares the fields.
 */
public final class VideoEncoderSettings {
    public final int bitrate;
    public final int profile;
    public final int level;
    public final int maxBFrames;

    private VideoEncoderSettings(int bitrate, int profile, int level, int maxBFrames) {
        this.bitrate = bitrate;
        this.profile = profile;
        this.level = level;
        this.maxBFrames = maxBFrames;
    }

    public static final class Builder {
        private int bitrate = -1;
        private int profile = -1;
        private int level = -1;
        private int maxBFrames = -1;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setEncodingProfileLevel(int encodingProfile, int encodingLevel) {
            profile = encodingProfile;
            level = encodingLevel;
            return this;
        }

        public Builder setMaxBFrames(int maxBFrames) {
            this.maxBFrames = maxBFrames;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate, profile, level, maxBFrames);
        }
    }
}
