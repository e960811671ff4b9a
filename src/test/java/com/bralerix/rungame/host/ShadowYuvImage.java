package com.bralerix.rungame.host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * The camera's images: Robolectric's ImageReader images have no planes, so each image carries the
 * YUV_420_888 frame that the host last put on the sensor.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowYuvImage extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * Every image shares this frame; it is null until setFrame runs.
     */
    private static Image.Plane[] frame;

    /**
     * A frame of one colour per quarter (top left, top right, bottom left, bottom right), as
     * {Y, U, V} triples; interleaved chroma shares one buffer with a pixel stride of 2.
     */
    public static void setFrame(int width, int height, int[][] quarters, boolean interleaved) {
        final ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        // Even sizes are assumed: 4x2 gives a 2x1 chroma grid.
        final int cw = width / 2, ch = height / 2;
        final ByteBuffer u, v;
        if (interleaved) {
            final ByteBuffer uv = ByteBuffer.allocateDirect(cw * ch * 2);
            u = uv.duplicate();
            // V starts one byte into the UV buffer, so U lands on even bytes and V on odd ones.
            v = ((ByteBuffer)uv.duplicate().position(1)).slice();
        } else {
            u = ByteBuffer.allocateDirect(cw * ch);
            v = ByteBuffer.allocateDirect(cw * ch);
        }
        for (int row = 0; row < height; ++row)
            for (int col = 0; col < width; ++col) {
                final int[] c = quarters[(row < ch ? 0 : 2) + (col < cw ? 0 : 1)];
                y.put(row * width + col, (byte)c[0]);
                // Each 2x2 block takes its chroma from its top-left pixel.
                if (row % 2 == 0 && col % 2 == 0) {
                    // With cw 4, row 2 and col 4 give 1*4+2 = 6, doubled to 12 when interleaved.
                    final int at = (row / 2 * cw + col / 2) * (interleaved ? 2 : 1);
                    u.put(at, (byte)c[1]);
                    v.put(at, (byte)c[2]);
                }
            }
        // An interleaved chroma row holds cw U/V pairs, so its row stride is width.
        frame = new Image.Plane[] { plane(y, width, 1), plane(u, interleaved ? width : cw, interleaved ? 2 : 1), plane(v, interleaved ? width : cw, interleaved ? 2 : 1) };
    }

    static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        return frame;
    }
}
