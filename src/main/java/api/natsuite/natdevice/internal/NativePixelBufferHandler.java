/*
 * Adapts PixelBufferHandler to native code: each frame is handed to a native method together with
 * the two opaque long values given at construction, which are passed back unchanged.
 */
package api.natsuite.natdevice.internal;

import api.natsuite.natdevice.PixelBufferHandler;

import java.nio.ByteBuffer;

final class NativePixelBufferHandler implements PixelBufferHandler {

    private final long callback;
    private final long context;

    public NativePixelBufferHandler (long callback, long context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onFrame (ByteBuffer nativeBuffer, int width, int height, long timestamp) {
        // Forwards the same buffer object; nothing is copied here, so the native side sees
        // whatever the caller still owns.
        onFrame(callback, context, nativeBuffer, width, height, timestamp);
    }

    private native void onFrame (long callback, long context, ByteBuffer nativeBuffer, int width, int height, long timestamp);
}
