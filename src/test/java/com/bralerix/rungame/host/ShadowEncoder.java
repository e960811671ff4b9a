/*
 * Hands the video encoder's input buffer to the code under test as a YUV_420_888 Image whose three
 * planes are views into that one buffer, laid out planar or interleaved as the static interleaved
 * flag says. The planes are also kept in lastPlanes, so a test can read back what was written into
 * them.
 */
package com.bralerix.rungame.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * The device's encoders: Robolectric's MediaCodec gives no input image, so the video encoder's
 * input buffer is handed out as YUV planes, planar (I420) or interleaved (NV12) as the host sets.
 */
@Implements(MediaCodec.class)
public class ShadowEncoder extends ShadowMediaCodec {
    public static boolean interleaved;
    public static Image.Plane[] lastPlanes;

    @Implementation
    protected Image getInputImage(int index) {
        final MediaFormat format = getInputFormat();
        final int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        final ByteBuffer buffer = getBuffer(true, index);
        // Each chroma plane holds a quarter of the luma samples; for a 4x2 input, ySize is 8 and
        // cSize is 2.
        final int ySize = width * height, cSize = ySize / 4;
        final ByteBuffer y = slice(buffer, 0, ySize);
        // Interleaved U spans bytes 8 to 11 of that 4x2 buffer and V spans 9 to 11, so with pixel
        // stride 2 their samples alternate (U at 8 and 10, V at 9 and 11). Planar U and V are
        // separate 2-byte runs with row stride width / 2.
        final Image.Plane[] planes = interleaved
                ? new Image.Plane[] { ShadowYuvImage.plane(y, width, 1), ShadowYuvImage.plane(slice(buffer, ySize, 2 * cSize), width, 2), ShadowYuvImage.plane(slice(buffer, ySize + 1, 2 * cSize - 1), width, 2) }
                : new Image.Plane[] { ShadowYuvImage.plane(y, width, 1), ShadowYuvImage.plane(slice(buffer, ySize, cSize), width / 2, 1), ShadowYuvImage.plane(slice(buffer, ySize + cSize, cSize), width / 2, 1) };
        lastPlanes = planes;
        // close does nothing, so closing the image leaves the encoder's buffer in place; the
        // timestamp is always 0.
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    /**
     * Works on a duplicate so the shared buffer's position and limit are left alone; clear first
     * lifts any old limit so that positioning at the offset cannot fail.
     */
    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        final ByteBuffer copy = buffer.duplicate();
        copy.clear().position(offset).limit(offset + length);
        return copy.slice();
    }
}
