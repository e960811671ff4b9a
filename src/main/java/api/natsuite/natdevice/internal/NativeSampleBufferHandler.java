/*
 * Adapts SampleBufferHandler to native code by passing each float sample array, with its timestamp
 * and the stored callback and context values, to a native method.
 */
package api.natsuite.natdevice.internal;

import api.natsuite.natdevice.SampleBufferHandler;

final class NativeSampleBufferHandler implements SampleBufferHandler {

    private final long callback;
    private final long context;

    public NativeSampleBufferHandler (long callback, long context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onSampleBuffer (float[] data, long timestamp) {
        onSampleBuffer(callback, context, data, timestamp);
    }

    private native void onSampleBuffer (long callback, long context, float[] data, long timestamp);
}
