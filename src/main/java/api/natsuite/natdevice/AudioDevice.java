/*
 * Wraps one Android audio input device and streams its samples to a SampleBufferHandler. devices
 * enumerates inputs through the current Application, found by reflection. startRunning opens an
 * AudioRecord with the stored sample rate and channel count. A dedicated thread then reads 16-bit
 * samples, converts them to floats and hands each batch over with a System.nanoTime timestamp.
 * stopRunning interrupts and joins that thread, which stops and releases the recorder on its way
 * out.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class AudioDevice implements MediaDevice {

    /**
     * A flag bit separate from INTERNAL (1) and EXTERNAL (2), so flags can carry both.
     */
    public static final int
        ECHO_CANCELLATION_SUPPORTED = 4;

    private volatile Thread recordingThread;
    private final AudioDeviceInfo device;
    private int sampleRate, channelCount;

    public static AudioDevice[] devices () {
        try {
            // ActivityThread.currentApplication is reached by reflection to get a Context without
            // one being passed in; any failure is logged and yields an empty array.
            final Method currentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            final Application context = (Application)currentApplication.invoke(null);
            final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            final AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            final List<AudioDevice> microphones = new ArrayList<>();
            for (final AudioDeviceInfo device : devices)
                microphones.add(new AudioDevice(device));
            return microphones.toArray(new AudioDevice[0]);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for microphones", ex);
            return new AudioDevice[0];
        }
    }

    @Override
    public String uniqueID () {
        return "" + device.getId();
    }

    @Override
    public int flags () {
        // Built-in microphones report INTERNAL; a telephony input, for example, reports only 4.
        int flags = (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
                ? MediaDevice.INTERNAL
                : 0;
        if (echoCancellation())
            flags |= ECHO_CANCELLATION_SUPPORTED;
        return flags;
    }

    public String name () {
        return device.getProductName().toString();
    }

    public boolean echoCancellation () {
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_TELEPHONY;
    }

    public void setEchoCancellation (boolean echoCancellation) {
    }

    public int sampleRate () { return sampleRate; }

    public void setSampleRate (final int sampleRate) { this.sampleRate = sampleRate; }

    public int channelCount () { return channelCount; }

    public void setChannelCount (final int channelCount) { this.channelCount = channelCount; }

    @Override
    public boolean running () {
        return recordingThread != null;
    }

    public synchronized void startRunning (final SampleBufferHandler sampleBufferHandler) {
        // Initialize channel mask, indexed by channel count
        final int channelConfig = new int[] {
            0, // INVALID
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT | AudioFormat.CHANNEL_IN_FRONT,
            0, // INVALID
            0 // INVALID
        }[channelCount];
        final int defaultAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer size is in bytes, the smallest AudioRecord accepts for this rate, mask and
        // 16-bit encoding.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, defaultAudioFormat);
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, defaultAudioFormat, bufferSize);
        // Check
        if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
            // An uninitialised recorder is released and no thread starts, so running stays false.
            Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to acquire hardware connection with error state: " +microphone.getState());
            microphone.release();
            return;
        }
        microphone.startRecording();
        Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " started recording with format: " + microphone.getChannelCount() + "@" + microphone.getSampleRate() + "Hz");
        // Start thread
        recordingThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Two bytes per 16-bit sample, so a 3584-byte minimum holds 1792 shorts.
            final short[] sampleBuffer = new short[bufferSize / 2];
            while (true) {
                // Blocks until samples arrive; 0 means nothing was read and the loop retries, and
                // a negative value is an error code.
                final int realSampleCount = microphone.read(sampleBuffer, 0, sampleBuffer.length);
                if (realSampleCount == 0) continue;
                if (realSampleCount < 0) {
                    Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to read samples with error: " + realSampleCount);
                    // Clearing the field lets running report false after a read error.
                    recordingThread = null;
                    break;
                }
                // The interrupt is only checked after a read returns, so stopping waits for the
                // current read to finish.
                if (Thread.currentThread().isInterrupted()) break;
                final float[] samples = new float[realSampleCount];
                for (int i = 0; i < realSampleCount; ++i)
                    samples[i] = sampleBuffer[i] / (float)Short.MAX_VALUE;
                sampleBufferHandler.onSampleBuffer(samples, System.nanoTime());
            }
            // The recorder is stopped and released on this thread whether the loop ended by
            // interrupt or by error.
            microphone.stop();
            microphone.release();
            Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " stopped recording");
        }, "NatDevice AudioDevice Thread");
        recordingThread.start();
    }

    @Override
    public synchronized void stopRunning () {
        try {
            // join waits for the thread to release the recorder; with nothing running, the null
            // field throws, which is logged, and finally clears the field either way.
            recordingThread.interrupt();
            recordingThread.join();
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Microphone " + uniqueID() + " failed to stop recording", ex);
        } finally {
            recordingThread = null;
        }
    }

    private AudioDevice (final AudioDeviceInfo device) {
        this.device = device;
        // Defaults are 44100 Hz mono, to be changed through the setters before startRunning.
        this.sampleRate = 44100;
        this.channelCount = 1;
    }
}
