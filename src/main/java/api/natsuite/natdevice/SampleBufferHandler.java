package api.natsuite.natdevice;

/**
 * Handle audio sample buffers
 * */
public interface SampleBufferHandler {


    /**
     * Received a sample buffer from an AudioDevice.
     * The sample buffer holds linear PCM samples as floating point values.
     * @param sampleBuffer Sample buffer.
     * @param timestamp Sample buffer timestamp in nanoseconds.
     */
    void onSampleBuffer (float[] sampleBuffer, long timestamp);
}
