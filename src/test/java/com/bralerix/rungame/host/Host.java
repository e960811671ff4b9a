package com.bralerix.rungame.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The engine's host, as the device presents it to the project: cameras, microphones and encoders,
 * set up on Robolectric's stand-ins. The tests and the start share it.
 */
public final class Host {
    /**
     * In ascending order; the first size is 320x240.
     */
    private static final Size[] SIZES = { new Size(320, 240), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080) };

    /** Adds a camera with flash, metering regions, locks and YUV output. */
    public static void addCamera(String id, boolean front) {
        final CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics s = shadowOf(c);
        final StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.LENS_FACING, front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        // Only the back camera has a flash; the front camera also gets no AF regions, so it has no
        // focus point.
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, front ? 0 : 1);
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO });
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
        // With the 4 mm focal length this gives fields of view of 77.32° by 61.93°.
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // ±12 steps of 1/6 EV make an exposure bias range of ±2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        // Two ranges reach 30 fps and one is exactly 60; CameraDeviceTest relies on this set.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(30, 30), new Range<>(15, 30), new Range<>(60, 60) });
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(context().getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /** Adds a built-in microphone and a Bluetooth headset's microphone. */
    public static void addMicrophones() {
        shadowOf(context().getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(
                microphone(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, "Built-in microphone"),
                microphone(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 9, "Headset")));
    }

    /** AudioDeviceInfoBuilder makes output ports: the port is turned into the input it stands for. */
    private static AudioDeviceInfo microphone(int type, int id, String name) {
        final AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Reflection on the framework's private fields mPort, mType, mName and mHandle.mId; it
        // follows those names exactly.
        final Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /** The microphone hears the given 16-bit samples again and again, 10 ms of 44.1 kHz audio a read. */
    public static void setMicrophoneSource(short... samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int next;
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // The pause paces the reads like live audio; the interrupt flag is restored so the
                // reading thread can see it.
                try { Thread.sleep(10); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
                // 441 samples are 10 ms at 44.1 kHz.
                final int count = Math.min(size, 441);
                // Needs at least one sample: with an empty array the % throws ArithmeticException.
                for (int i = 0; i < count; ++i) buffer[offset + i] = samples[next++ % samples.length];
                return count;
            }
        });
    }

    /** Registers the device's H.264 and AAC encoders; each passes its input through. */
    public static void addEncoders() {
        // Output equals input, so the tests can find the raw YUV and PCM bytes in the MP4.
        final ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
    }

    /** A capture result with the given autofocus and autoexposure states (null: not reported). */
    public static TotalCaptureResult result(Integer focusState, Integer exposureState) {
        final TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder();
        // A null state leaves its key out of the result rather than setting it.
        if (focusState != null) builder.set(CaptureResult.CONTROL_AF_STATE, focusState);
        if (exposureState != null) builder.set(CaptureResult.CONTROL_AE_STATE, exposureState);
        return builder.build();
    }

    /** The sensor's frame: red, green, blue and white quarters, as {Y, U, V}. */
    public static final int[][] QUARTERS = { {81, 90, 240}, {145, 54, 34}, {41, 240, 110}, {235, 128, 128} };

    /** The sensor shows the four-colour frame on the surface that the request targets. */
    public static void showFrame(CaptureRequest request, Size size, boolean interleaved) {
        ShadowYuvImage.setFrame(size.getWidth(), size.getHeight(), QUARTERS, interleaved);
        // Only the request's first target receives the frame.
        final Surface surface = request.getTargets().iterator().next();
        // Locking and posting a canvas makes the surface deliver the frame to its consumer.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 × 5 ms = 5 seconds. On timeout it returns without an error, so callers must check
        // the condition themselves.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
