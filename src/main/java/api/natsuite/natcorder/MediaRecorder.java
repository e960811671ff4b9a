package api.natsuite.natcorder;

import java.nio.ByteBuffer;

/**
 * A recorder that takes video frames and audio samples and writes them to a file.
 */
public interface MediaRecorder {

    /**
     * Video width in pixels.
     */
    int frameWidth ();

    /**
     * Video height in pixels.
     */
    int frameHeight ();

    /**
     * Commit an RGBA video frame with its timestamp in nanoseconds.
     */
    void commitFrame (ByteBuffer pixelBuffer, long timestamp);

    /**
     * Commit linear PCM samples in [-1, 1] with their timestamp in nanoseconds.
     */
    void commitSamples (float[] sampleBuffer, long timestamp);

    /**
     * Finish writing; the callback receives the path of the recording.
     */
    void finishWriting (Callback callback);

    /**
     * Receives the path of a finished recording.
     */
    interface Callback {
        /**
         * MediaWriter passes the path it was constructed with. The tests poll for this call, so it
         * may come after finishWriting returns.
         */
        void onRecording (String path);
    }
}
