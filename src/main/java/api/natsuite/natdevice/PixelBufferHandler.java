package api.natsuite.natdevice;

import java.nio.ByteBuffer;

/**
 * Handle pixel buffers
 * */
public interface PixelBufferHandler {

    /**
     * Received a video frame.
     * @param pixelBuffer Pixel buffer.
     * @param frameWidth Video frame width in pixels.
     * @param frameHeight Video frame height in pixels.
     * @param timestamp Video frame timestamp.
     */
    void onFrame (final ByteBuffer pixelBuffer, final int frameWidth, final int frameHeight, final long timestamp);
}
