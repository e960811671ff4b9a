/*
 * Checks that NativePixelBufferHandler and NativeSampleBufferHandler pass their context value,
 * sizes, timestamp and data to native callbacks: the probe library supplies the callback pointers
 * and reports what it last received through received and receivedData.
 */
package api.natsuite.natdevice.internal;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class NativeHandlerTest {
    static {
        System.loadLibrary("NatDevice");
        System.loadLibrary("NatDeviceProbe");
    }

    static native long frameCallback ();
    static native long sampleCallback ();
    static native long[] received ();
    static native byte[] receivedData ();

    @Test
    public void handsFramesAndSamplesToNativeCallbacks () {
        final byte[] pixels = { 1, 2, 3, 4, 5, 6, 7, 8 };
        new NativePixelBufferHandler(frameCallback(), 42).onFrame(ByteBuffer.allocateDirect(8).put(pixels), 2, 1, 123_456_789L);
        // For a frame: context, width, height and timestamp.
        assertArrayEquals(new long[] { 42, 2, 1, 123_456_789L }, received());
        assertArrayEquals(pixels, receivedData());
        new NativeSampleBufferHandler(sampleCallback(), 7).onSampleBuffer(new float[] { 0.5f, -0.25f, 1f }, 99L);
        assertArrayEquals(new long[] { 7, 3, 0, 99 }, received());
        final float[] samples = new float[3];
        // The samples come back as raw float bytes in native byte order.
        ByteBuffer.wrap(receivedData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(samples);
        assertArrayEquals(new float[] { 0.5f, -0.25f, 1f }, samples, 0f);
    }
}
