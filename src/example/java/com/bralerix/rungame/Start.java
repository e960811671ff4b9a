/*
 * Drives every part of the project once, in a fixed order inside a single test: Host registers the
 * devices and encoders, then the camera preview and photo, microphone capture, MP4 recording,
 * WebRTC start, a toast and a file-processing call run in turn. Results that come back through
 * callbacks are carried in atomic holders, and Host.idleUntil pumps the main looper until they
 * appear.
 */
package com.bralerix.rungame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CaptureResult;
import android.media.MediaFormat;
import android.os.Looper;

import api.natsuite.natcorder.MP4Recorder;
import api.natsuite.natdevice.AudioDevice;
import api.natsuite.natdevice.CameraDevice;

import com.bralerix.rungame.host.Host;
import com.bralerix.rungame.host.ShadowCaptureSession;
import com.dalletor.wrtc.WrtcAndroid;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.tornenia.algobox2.pa;
import com.tornenia.algobox2.algoObjFactory;

import net.bratedor.android.utils.ToastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: does the engine's part once, under Robolectric as the Android host, and prints what
 * each of the project's entry points returned. It asserts nothing. Run it with
 * {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The device: one camera, two microphones, the encoders
        Host.addCamera("0", false);
        Host.addMicrophones();
        // Host replays these eight samples in a loop, 441 per 10 ms read, so the microphone hears
        // a repeating triangle peaking at 16000 and -16000.
        Host.setMicrophoneSource((short)0, (short)8000, (short)16000, (short)8000, (short)0, (short)-8000, (short)-16000, (short)-8000);
        // MP4Recorder creates its AVC and AAC encoders by type, so these must be registered first.
        Host.addEncoders();

        for (CameraDevice camera : CameraDevice.devices())
            System.out.printf("camera %s: flags %d, preview %s at %d fps, photo %s, zoom up to %.0fx%n", camera.uniqueID(), camera.flags(),
                    camera.previewResolution(), camera.frameRate(), camera.photoResolution(), camera.maxZoomRatio());
        for (AudioDevice microphone : AudioDevice.devices())
            System.out.printf("microphone %s (%s): flags %d, %d Hz, %d channel(s)%n", microphone.uniqueID(), microphone.name(),
                    microphone.flags(), microphone.sampleRate(), microphone.channelCount());

        final CameraDevice camera = CameraDevice.devices()[0];
        camera.setPreviewResolution(320, 240);
        final AtomicInteger frames = new AtomicInteger();
        // Atomic so that the waiting loop below sees the increments made in the callback.
        camera.startRunning((buffer, width, height, timestamp) -> {
            if (frames.incrementAndGet() == 1)
                System.out.printf("preview frame %dx%d, first pixel RGBA %d %d %d %d%n", width, height, buffer.get(0) & 255, buffer.get(1) & 255, buffer.get(2) & 255, buffer.get(3) & 255);
        });
        Host.idleUntil(camera::running);
        for (int i = 1; i <= 3; ++i) {
            Host.showFrame(ShadowCaptureSession.repeating, camera.previewResolution(), false);
            // Copied into a final local for the lambda; waiting for each count keeps the next
            // frame from being shown before the previous one has been delivered.
            final int shown = i;
            Host.idleUntil(() -> frames.get() == shown);
        }
        System.out.println("preview frames: " + frames.get());

        final AtomicReference<String> photo = new AtomicReference<>();
        camera.capturePhoto((buffer, width, height, timestamp) -> photo.set(width + "x" + height));
        // Focus locked and exposure converged let the photo go straight to the still capture, as
        // CameraDeviceTest.takesAPhoto expects.
        ShadowCaptureSession.completeCapture(Host.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        Host.showFrame(ShadowCaptureSession.last(), camera.photoResolution(), false);
        Host.idleUntil(() -> photo.get() != null);
        // Completing the still capture restores the preview's repeating request before the camera
        // stops.
        ShadowCaptureSession.completeCapture(Host.result(null, null));
        System.out.println("photo: " + photo.get());
        camera.stopRunning();

        final AudioDevice microphone = AudioDevice.devices()[0];
        final AtomicInteger samples = new AtomicInteger();
        microphone.startRunning((sampleBuffer, timestamp) -> samples.addAndGet(sampleBuffer.length));
        // Each read of Host's source sleeps 10 ms and yields at most 441 samples, so a second
        // gives at most about 44100.
        Thread.sleep(1000);
        microphone.stopRunning();
        System.out.println("samples recorded in a second: " + samples.get());

        final File clip = File.createTempFile("clip", ".mp4");
        final MP4Recorder recorder = new MP4Recorder(clip.getPath(), 64, 48, 30, 44100, 1, 1_000_000);
        // 64 × 48 × 4 = 12288 bytes of RGBA; a fresh direct buffer is zero-filled, so each frame
        // is black.
        final ByteBuffer pixels = ByteBuffer.allocateDirect(64 * 48 * 4);
        // Fifteen frames 33,333,333 ns apart make half a second at 30 fps, each with 1024 silent
        // samples at the same timestamp; the pause gives the encoded video time to start the
        // muxer, since MP4RecorderTest notes that audio arriving earlier is dropped.
        for (int i = 0; i < 15; ++i) {
            recorder.commitFrame(pixels, i * 33_333_333L);
            recorder.commitSamples(new float[1024], i * 33_333_333L);
            Thread.sleep(10);
        }
        final AtomicReference<String> path = new AtomicReference<>();
        // MediaWriter.finishWriting stops and releases the muxer, then calls back with the path.
        recorder.finishWriting(path::set);
        Host.idleUntil(() -> path.get() != null);
        System.out.println("clip: " + path.get() + ", " + new File(path.get()).length() + " bytes");

        System.out.println("WebRTC started: " + WrtcAndroid.init(Host.context()));

        new ToastHelper(Robolectric.buildActivity(Activity.class).setup().get()).showToast("Well done!");
        // Runs the work the toast posted to the main looper so that ShadowToast has recorded it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        final String data = "src/test/resources/pa/";
        System.setProperty(SpeechRecognizer.REPLY_PROPERTY, data + "reply.json");
        // A MediaExtractor opened on word.wav then reports one raw mono 16 kHz audio track with
        // empty sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(data + "word.wav"), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16000, 1), new byte[0]);
        final pa assessor = (pa)algoObjFactory.createAlgoObj(1);
        assessor.setDataJSON(new String(Files.readAllBytes(Paths.get(data + "practice.json"))));
        System.out.println(assessor.whoAmI() + " ProcessFromFile: " + assessor.ProcessFromFile(data + "word.wav"));
        System.out.println("data JSON: " + assessor.getDataJSON());
    }
}
