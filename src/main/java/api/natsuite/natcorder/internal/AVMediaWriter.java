package api.natsuite.natcorder.internal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import api.natsuite.natcorder.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes one video and one audio track; the muxer starts only once the video writer has seen an
 * audio format, so both tracks exist before any sample is written, or once audio has ended with
 * none, so the clip holds video alone.
 */
public final class AVMediaWriter extends MediaWriter {

    private volatile int videoTrack = -1;
    private volatile int audioTrack = -1;
    private volatile boolean muxerStarted = false;
    private volatile MediaFormat audioFormat;
    private volatile boolean audioEnded = false;

    /**
     * Counts the two encoder threads that each call finishWriting; the muxer is finished only
     * after both have done so.
     */
    private int tracks = 2;

    public AVMediaWriter (String path) throws IOException {
        super(path);
    }

    @Override
    public void appendVideoFrame (MediaFormat format, ByteBuffer frame, MediaCodec.BufferInfo frameInfo) {
        // Check frame
        if (frameInfo.size == 0) return;
        // Start muxer
        try {
            // The first video frame with data blocks this encoder thread until audio supplies its
            // format or ends without one, because MediaMuxer accepts no tracks after start.
            if (!muxerStarted) {
                //Wait for audio config
                waitUntil(() -> audioFormat != null || audioEnded);
                // Start muxing
                videoTrack = muxer.addTrack(format);
                if (audioFormat != null) audioTrack = muxer.addTrack(audioFormat);
                muxer.start();
                muxerStarted = true;
            }
            // Check flags
            if ((frameInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) return;
            muxer.writeSampleData(videoTrack, frame, frameInfo);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatCorder Error: MediaWriter failed to write video frame for time " + frameInfo.presentationTimeUs, ex);
        }
    }

    @Override
    public void appendAudioFrame (MediaFormat format, ByteBuffer frame, MediaCodec.BufferInfo frameInfo) {
        // An empty end of stream with no format before it unblocks the video thread too
        if ((frameInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) audioEnded = true;
        // Check frame
        if (frameInfo.size == 0) return;
        // The format is stored before the config check so that a config buffer alone unblocks the
        // video thread.
        this.audioFormat = format;
        // Check flags
        if ((frameInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) return;
        // Audio frames that arrive before the muxer starts are dropped, not queued.
        if (!muxerStarted) return;
        // Write sample
        try {
            muxer.writeSampleData(audioTrack, frame, frameInfo);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatCorder Error: MediaWriter failed to write audio frame for time " + frameInfo.presentationTimeUs, ex);
        }
    }

    @Override
    public synchronized void finishWriting (final MediaRecorder.Callback callback) {
        // Synchronized because the video and audio flusher threads both decrement this counter.
        tracks--;
        if (tracks <= 0) {
            super.finishWriting(callback);
        }
    }

    /**
     * Polls every 10 ms; an interrupt ends the wait early, and the caller then adds an audio track
     * only if a format has come.
     */
    private static void waitUntil (Predicate predicate) {
        try { while (!predicate.get()) Thread.sleep(10); } catch (InterruptedException ignored) { }
    }
    interface Predicate { boolean get (); }
}
