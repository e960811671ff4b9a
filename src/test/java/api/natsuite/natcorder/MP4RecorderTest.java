/*
 * Checks MP4Recorder end to end with Host's encoders, which copy their input straight to their
 * output, so the written file holds the converted YUV frames and 16-bit PCM unencoded and can be
 * searched byte by byte. ShadowEncoder.interleaved chooses the chroma layout the video encoder
 * offers, and ShadowEncoder.lastPlanes keeps the planes of the last frame. The finishWriting
 * callback is polled for, up to five seconds.
 */
package api.natsuite.natcorder;

import static org.junit.Assert.*;

import android.media.Image;

import com.bralerix.rungame.host.Host;
import com.bralerix.rungame.host.ShadowEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MP4RecorderTest {

    @Test
    public void recordsAClipWithVideoAndAudio () throws Exception {
        Host.addEncoders();
        // Planar chroma puts the U and the V bytes in separate runs, which is what the byte search
        // below looks for.
        ShadowEncoder.interleaved = false;
        final File file = File.createTempFile("clip", ".mp4");
        // An 8x4 frame has 32 luma bytes and, at quarter resolution, 8 U and 8 V bytes: the 48
        // checked below.
        final MediaRecorder recorder = new MP4Recorder(file.getPath(), 8, 4, 30, 44100, 1, 1_000_000);
        assertEquals(8, recorder.frameWidth());
        assertEquals(4, recorder.frameHeight());
        for (int i = 0; i < 3; ++i) {
            recorder.commitFrame(solid(8, 4, 255, 0, 0), i * 33_000_000L);
            recorder.commitSamples(new float[] { 0.5f, -0.5f }, i * 33_000_000L);
            // audio that comes before the video has started the muxer is dropped
            Thread.sleep(100);
        }
        final List<String> paths = new CopyOnWriteArrayList<>();
        recorder.finishWriting(paths::add);
        for (int i = 0; i < 500 && paths.isEmpty(); ++i) Thread.sleep(10);
        // The callback fires once, with the path given to the constructor.
        assertEquals(List.of(file.getPath()), paths);
        final byte[] written = Files.readAllBytes(file.toPath());
        // the video samples hold red in I420 (Y 82, U 90, V 240), the audio samples 0.5 and -0.5 as 16-bit PCM
        final byte[] red = new byte[48];
        Arrays.fill(red, 0, 32, (byte)82);
        Arrays.fill(red, 32, 40, (byte)90);
        Arrays.fill(red, 40, 48, (byte)240);
        assertTrue(contains(written, red));
        // 0.5 × 32767 = 16383.5 is expected as 16383, and -0.5 as -16383, each written
        // little-endian.
        final ByteBuffer pcm = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short)16383).putShort((short)-16383);
        assertTrue(contains(written, pcm.array()));
    }

    /**
     * Only one frame and no audio: finishing must still reach the callback with the path.
     */
    @Test
    public void finishesAClipThatGotNoSamples () throws Exception {
        Host.addEncoders();
        final File file = File.createTempFile("clip", ".mp4");
        final MediaRecorder recorder = new MP4Recorder(file.getPath(), 8, 4, 30, 44100, 1, 1_000_000);
        recorder.commitFrame(solid(8, 4, 255, 0, 0), 0);
        final List<String> paths = new CopyOnWriteArrayList<>();
        recorder.finishWriting(paths::add);
        for (int i = 0; i < 500 && paths.isEmpty(); ++i) Thread.sleep(10);
        assertEquals(List.of(file.getPath()), paths);
    }

    @Test
    public void convertsRgbaIntoPlanarAndInterleavedChroma () throws Exception {
        Host.addEncoders();
        final MediaRecorder recorder = new MP4Recorder(File.createTempFile("clip", ".mp4").getPath(), 4, 2, 30, 44100, 1, 1_000_000);
        final ByteBuffer frame = ByteBuffer.allocateDirect(4 * 2 * 4);
        // Pixels are filled row by row: indices 0, 1, 4 and 5 are the two left columns of both
        // rows and get opaque green, the rest opaque blue.
        for (int i = 0; i < 8; ++i) frame.put(i < 2 || (i >= 4 && i < 6) ? new byte[] { 0, (byte)255, 0, (byte)255 } : new byte[] { 0, 0, (byte)255, (byte)255 });
        // The same frame goes through both chroma layouts and must give identical samples.
        for (boolean interleaved : new boolean[] { false, true }) {
            ShadowEncoder.interleaved = interleaved;
            recorder.commitFrame(frame, 0);
            final Image.Plane[] planes = ShadowEncoder.lastPlanes;
            // green on the left half, blue on the right
            assertArrayEquals(new byte[] { (byte)144, (byte)144, 41, 41, (byte)144, (byte)144, 41, 41 }, bytes(planes[0], 0, 1, 8));
            // Stepping by the plane's pixel stride, 1 when planar and 2 when interleaved, reads
            // one chroma sample per 2x2 block: the green block, then the blue.
            assertArrayEquals(new byte[] { 54, (byte)240 }, bytes(planes[1], 0, planes[1].getPixelStride(), 2));
            assertArrayEquals(new byte[] { 34, 110 }, bytes(planes[2], 0, planes[2].getPixelStride(), 2));
        }
    }

    static ByteBuffer solid (int width, int height, int r, int g, int b) {
        final ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
        while (frame.hasRemaining()) frame.put((byte)r).put((byte)g).put((byte)b).put((byte)255);
        return frame;
    }

    /**
     * Absolute gets, so the plane buffer's position is left unchanged.
     */
    static byte[] bytes (Image.Plane plane, int offset, int step, int count) {
        final byte[] bytes = new byte[count];
        for (int i = 0; i < count; ++i) bytes[i] = plane.getBuffer().get(offset + i * step);
        return bytes;
    }

    /**
     * Naive search for run anywhere in data; an empty run matches at index 0.
     */
    static boolean contains (byte[] data, byte[] run) {
        outer:
        for (int i = 0; i + run.length <= data.length; ++i) {
            for (int j = 0; j < run.length; ++j) if (data[i + j] != run[j]) continue outer;
            return true;
        }
        return false;
    }
}
