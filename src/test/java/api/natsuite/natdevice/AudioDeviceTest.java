/*
 * Tests AudioDevice against the two microphones Host registers before each test, with
 * ShadowAudioRecord sources supplying what each read returns: listing, conversion of 16-bit
 * samples to floats with increasing timestamps, stopping on its own when a read fails, and the
 * chosen channel count and sample rate reaching the recording format.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.*;

import com.bralerix.rungame.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    @Before
    public void setUp () {
        Host.addMicrophones();
    }

    @Test
    public void listsMicrophones () {
        final AudioDevice[] microphones = AudioDevice.devices();
        // The built-in microphone comes first, with Host's id 7 and 44.1 kHz mono; the headset is
        // second.
        assertEquals(2, microphones.length);
        assertEquals(MediaDevice.INTERNAL, microphones[0].flags());
        assertEquals(AudioDevice.ECHO_CANCELLATION_SUPPORTED, microphones[1].flags());
        assertEquals("7", microphones[0].uniqueID());
        assertEquals("Headset", microphones[1].name());
        assertEquals(44100, microphones[0].sampleRate());
        assertEquals(1, microphones[0].channelCount());
        assertFalse(microphones[0].running());
    }

    @Test
    public void recordsSamplesAsFloats () throws Exception {
        // Dividing by 32767 maps 16384 to about 0.50002, Short.MIN_VALUE to about -1.00003 and
        // Short.MAX_VALUE to exactly 1.
        Host.setMicrophoneSource((short)0, (short)16384, Short.MIN_VALUE, Short.MAX_VALUE);
        final AudioDevice microphone = AudioDevice.devices()[0];
        final List<float[]> buffers = new CopyOnWriteArrayList<>();
        final List<Long> timestamps = new CopyOnWriteArrayList<>();
        microphone.startRunning((samples, timestamp) -> { buffers.add(samples); timestamps.add(timestamp); });
        assertTrue(microphone.running());
        // Waits up to 1000 rounds of 5 ms for three buffers.
        for (int i = 0; i < 1000 && buffers.size() < 3; ++i) Thread.sleep(5);
        microphone.stopRunning();
        assertFalse(microphone.running());
        assertArrayEquals(new float[] { 0f, 16384 / 32767f, -32768 / 32767f, 1f }, java.util.Arrays.copyOf(buffers.get(0), 4), 0f);
        assertTrue(timestamps.get(0) < timestamps.get(1) && timestamps.get(1) < timestamps.get(2));
        // No buffer may arrive in the 50 ms after stopRunning returns.
        final int count = buffers.size();
        Thread.sleep(50);
        assertEquals(count, buffers.size());
    }

    @Test
    public void stopsByItselfOnReadError () throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A negative count makes every read fail, so no buffer may reach the callback.
            @Override public int readInShortArray (short[] buffer, int offset, int size, boolean blocking) { return -3; }
        });
        final AudioDevice microphone = AudioDevice.devices()[0];
        microphone.startRunning((samples, timestamp) -> fail());
        for (int i = 0; i < 200 && microphone.running(); ++i) Thread.sleep(5);
        assertFalse(microphone.running());
    }

    @Test
    public void channelCountChoosesTheChannelMask () throws Exception {
        Host.setMicrophoneSource((short)1);
        final AudioDevice microphone = AudioDevice.devices()[0];
        microphone.setChannelCount(2);
        microphone.setSampleRate(16000);
        microphone.startRunning((samples, timestamp) -> { });
        microphone.stopRunning();
        // The NatSuite log line names the channel count and sample rate, showing both settings
        // reached the recorder.
        assertTrue(ShadowLog.getLogsForTag("NatSuite").stream().anyMatch(log -> log.msg.endsWith("started recording with format: 2@16000Hz")));
    }
}
