// Stand-in for media3-transformer (not served by any registry).
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;
import java.util.Collections;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final int frameRate;
    public final Effects effects;

    private EditedMediaItem(Builder builder) {
        mediaItem = builder.mediaItem;
        removeAudio = builder.removeAudio;
        frameRate = builder.frameRate;
        effects = builder.effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        /**
         * Unset, the frame rate is 0 here and any value is accepted, while the library starts at
         * C.RATE_UNSET_INT and rejects rates that are not positive.
         */
        private int frameRate;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(this);
        }
    }
}
