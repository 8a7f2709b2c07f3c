// Stand-in for media3-transformer (not served by any registry). It is plain: it re-encodes
// nothing. start writes the source file of the item to the output path on a worker thread, which
// begins once the main looper runs again (so progress is readable before any result), reporting
// progress through ProgressHolder, and calls the listener on the main looper; cancel stops it and
// calls no listener.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    private final List<Listener> listeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int progress = -1;
    private volatile boolean cancelled;
    private Thread worker;

    private Transformer(List<Listener> listeners) {
        this.listeners = listeners;
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        // In this stub any second start throws, even after the export has finished or been
        // cancelled, because worker is never cleared, while the library refuses a start only while
        // an export is in progress.
        if (worker != null) throw new IllegalStateException("Export already started");
        Composition composition = new Composition(editedMediaItem);
        Uri source = editedMediaItem.mediaItem.localConfiguration.uri;
        progress = 0;
        worker = new Thread(() -> export(composition, new File(source.getPath()), new File(path)));
        mainHandler.post(() -> {
            if (!cancelled) worker.start();
        });
    }

    public int getProgress(ProgressHolder progressHolder) {
        if (progress < 0) return PROGRESS_STATE_NOT_STARTED;
        progressHolder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        cancelled = true;
        progress = -1;
        if (worker != null) worker.interrupt();
    }

    private void export(Composition composition, File source, File output) {
        try (InputStream input = new FileInputStream(source);
             OutputStream stream = new FileOutputStream(output)) {
            long total = Math.max(1L, source.length());
            long written = 0;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (cancelled) throw new InterruptedIOException("cancelled");
                stream.write(buffer, 0, read);
                written += read;
                progress = (int) Math.min(99, written * 100 / total);
            }
            progress = 100;
            ExportResult result = new ExportResult(output.length());
            post(() -> {
                for (Listener listener : listeners) listener.onCompleted(composition, result);
            });
        } catch (IOException error) {
            if (cancelled) return;
            ExportException exception = new ExportException(
                    error.getMessage(), error, ExportException.ERROR_CODE_IO_UNSPECIFIED);
            ExportResult result = new ExportResult(output.length());
            post(() -> {
                for (Listener listener : listeners) listener.onError(composition, result, exception);
            });
        }
    }

    private void post(Runnable call) {
        mainHandler.post(() -> {
            if (!cancelled) call.run();
        });
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * This stub ignores the MIME types and the encoder factory, while the library uses them to
         * choose the output formats and encoders.
         */
        public Builder setVideoMimeType(String videoMimeType) {
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            return this;
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(listeners);
        }
    }
}
