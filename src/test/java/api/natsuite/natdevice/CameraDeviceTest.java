/*
 * Tests CameraDevice on the two cameras Host registers before each test: "0" faces back with flash
 * and one focus region, "1" faces front with neither. ShadowCaptureSession keeps the sent requests
 * in captures and the current preview request in repeating, and lets a test finish a capture with
 * a result from Host.result; its state lives in static fields, so setUp clears it. The start and
 * preview helpers open the camera by idling the main looper, and preview reads the corners of one
 * converted RGBA frame to check orientation and colour.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.util.Size;

import com.bralerix.rungame.host.Host;
import com.bralerix.rungame.host.ShadowCaptureSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
    // Host.QUARTERS in RGB
    static final int RED = 0xFF0000, GREEN = 0x00FF01, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @Before
    public void setUp () {
        Host.addCamera("0", false);
        Host.addCamera("1", true);
        ShadowCaptureSession.captures.clear();
        ShadowCaptureSession.refuse = false;
    }

    @Test
    public void listsCamerasAndTheirCapabilities () throws Exception {
        final CameraManager manager = Host.context().getSystemService(CameraManager.class);
        // A third camera, "2", offers only RAW_SENSOR output; the count of two below shows it is
        // left out of devices().
        final CameraCharacteristics rawOnly = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rawOnly).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.RAW_SENSOR, new Size(640, 480)).build());
        shadowOf(manager).addCamera("2", rawOnly);
        final CameraDevice[] cameras = CameraDevice.devices();
        assertEquals(2, cameras.length);
        final CameraDevice back = cameras[0], front = cameras[1];
        assertEquals("0", back.uniqueID());
        // The back camera has flash and torch because Host sets FLASH_INFO_AVAILABLE, and a focus
        // point because CONTROL_MAX_REGIONS_AF is 1; the front camera has neither and carries
        // FRONT_FACING instead.
        assertEquals(1 | CameraDevice.FLASH_SUPPORTED | CameraDevice.TORCH_SUPPORTED | CameraDevice.EXPOSURE_POINT_SUPPORTED
                | CameraDevice.FOCUS_POINT_SUPPORTED | CameraDevice.EXPOSURE_LOCK_SUPPORTED | CameraDevice.FOCUS_LOCK_SUPPORTED
                | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED, back.flags());
        assertEquals(1 | CameraDevice.FRONT_FACING | CameraDevice.EXPOSURE_POINT_SUPPORTED | CameraDevice.EXPOSURE_LOCK_SUPPORTED
                | CameraDevice.FOCUS_LOCK_SUPPORTED | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED, front.flags());
        // Field of view is 2·atan(sensor size / (2·focal length)): horizontally 2·atan(6.4 / 8) =
        // 2 × 38.66° = 77.32°, vertically 2·atan(4.8 / 8) = 2 × 30.96° = 61.93°.
        assertEquals(77.32f, back.horizontalFOV(), 0.01f);
        assertEquals(61.93f, back.verticalFOV(), 0.01f);
        // Host's compensation range of -12 to 12 steps of 1/6 EV gives -2 to 2.
        assertEquals(-2f, back.minExposureBias(), 1e-5f);
        assertEquals(2f, back.maxExposureBias(), 1e-5f);
        assertEquals(8f, back.maxZoomRatio(), 0f);
        assertEquals(new Size(1280, 720), back.previewResolution());
        // the wider range reaching 30 beats the exact one; 60 is met exactly
        assertEquals(30, back.frameRate());
        back.setFrameRate(60);
        assertEquals(60, back.frameRate());
        // 640x480 falls short of 700x500 on both sides, and the next listed size, 1280x720, is the
        // expected pick.
        back.setPreviewResolution(700, 500);
        assertEquals(new Size(1280, 720), back.previewResolution());
        // nothing is that large: the first listed size
        back.setPhotoResolution(9999, 9999);
        assertEquals(manager.getCameraCharacteristics("0").get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class)[0], back.photoResolution());
    }

    @Test
    public void streamsPreviewFramesTurnedAndMirrored () throws Exception {
        final CameraDevice[] cameras = CameraDevice.devices();
        // the back camera, as the device holds it; planar chroma
        assertArrayEquals(new int[] { 320, 240, RED, GREEN, BLUE, WHITE }, preview(cameras[0], false));
        // the front camera in portrait: a quarter turn, mirrored; interleaved chroma
        cameras[1].setOrientation(CameraDevice.ORIENTATION_PORTRAIT);
        // A quarter turn followed by a mirror transposes the frame: 320x240 becomes 240x320, red
        // stays top-left, and the green and blue quarters from top-right and bottom-left swap
        // corners.
        assertArrayEquals(new int[] { 240, 320, RED, BLUE, GREEN, WHITE }, preview(cameras[1], true));
    }

    @Test
    public void takesAPhoto () throws Exception {
        final CameraDevice camera = start(CameraDevice.devices()[0]);
        final AtomicReference<int[]> photo = new AtomicReference<>();
        camera.capturePhoto((buffer, width, height, timestamp) -> photo.set(new int[] { width, height }));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)ShadowCaptureSession.last().get(CaptureRequest.CONTROL_AF_TRIGGER));
        ShadowCaptureSession.completeCapture(Host.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        // Focus locked and exposure converged go straight to the still capture, with the preview's
        // repeating request stopped meanwhile.
        assertNull(ShadowCaptureSession.repeating);
        // The still frame is shown at photo resolution on the still request's target surface.
        Host.showFrame(ShadowCaptureSession.last(), camera.photoResolution(), false);
        Host.idleUntil(() -> photo.get() != null);
        assertArrayEquals(new int[] { camera.photoResolution().getWidth(), camera.photoResolution().getHeight() }, photo.get());
        // Completing the still capture brings back the repeating preview request, with its
        // autofocus trigger reset to idle.
        ShadowCaptureSession.completeCapture(Host.result(null, null));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int)ShadowCaptureSession.repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        camera.stopRunning();
    }

    @Test
    public void photoWaitsForFocusAndExposure () throws Exception {
        final CameraDevice camera = start(CameraDevice.devices()[0]);
        camera.capturePhoto((buffer, width, height, timestamp) -> { });
        // still scanning: nothing happens
        ShadowCaptureSession.completeCapture(Host.result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, null));
        // While focus is still scanning, nothing is sent beyond the first trigger.
        assertEquals(1, ShadowCaptureSession.captures.size());
        // focused, exposure still searching: the precapture sequence runs first
        ShadowCaptureSession.completeCapture(Host.result(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int)ShadowCaptureSession.last().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        // Neither progress nor completion in the PRECAPTURE state sends anything; the count stays
        // at the trigger plus the precapture request.
        ShadowCaptureSession.progressCapture(Host.result(null, CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        ShadowCaptureSession.completeCapture(Host.result(null, CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        assertEquals(2, ShadowCaptureSession.captures.size());
        // Convergence brings the third request, the still capture, with the preview halted.
        ShadowCaptureSession.completeCapture(Host.result(null, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals(3, ShadowCaptureSession.captures.size());
        assertNull(ShadowCaptureSession.repeating);
        // a device without autofocus is photographed at once
        ShadowCaptureSession.completeCapture(Host.result(null, null));
        // the preview resumes without retriggering the metering
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int)ShadowCaptureSession.repeating.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        camera.capturePhoto((buffer, width, height, timestamp) -> { });
        ShadowCaptureSession.completeCapture(Host.result(null, CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals(5, ShadowCaptureSession.captures.size());
        assertNull(ShadowCaptureSession.repeating);
    }

    @Test
    public void controlsTheCameraWhileRunning () throws Exception {
        final CameraDevice camera = start(CameraDevice.devices()[0]);
        // 0.5 EV is three of Host's 1/6 EV steps, and it reads back unchanged.
        camera.setExposureBias(0.5f);
        assertEquals(0.5f, camera.exposureBias(), 1e-5f);
        camera.setExposureLock(true);
        camera.setFocusLock(true);
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.exposureLock() && camera.focusLock() && camera.whiteBalanceLock());
        assertEquals(true, ShadowCaptureSession.repeating.get(CaptureRequest.CONTROL_AWB_LOCK));
        camera.setExposurePoint(0.5f, 0.5f);
        // The point (0.5, 0.5) lands at (2000, 1500) on the 4000x3000 active array; a 300x300
        // region centred there starts at (1850, 1350), weighted one below the maximum.
        assertEquals(new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1), ShadowCaptureSession.last().get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        camera.setFocusPoint(0.02f, 0.02f);
        // (0.02, 0.02) lands at (80, 60), so a centred region would start at (-70, -90); it is
        // expected at (0, 0) with its size kept at 300x300.
        assertEquals(new MeteringRectangle(0, 0, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1), ShadowCaptureSession.last().get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)ShadowCaptureSession.last().get(CaptureRequest.CONTROL_AF_TRIGGER));
        ShadowCaptureSession.completeCapture(Host.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, null));
        // focus resumes in the locked mode
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)ShadowCaptureSession.repeating.get(CaptureRequest.CONTROL_AF_MODE));
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        assertEquals(CameraDevice.FLASH_AUTO, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_ON, camera.flashMode());
        camera.setTorchEnabled(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)ShadowCaptureSession.repeating.get(CaptureRequest.FLASH_MODE));
        camera.setZoomRatio(2f);
        // Zoom 2 keeps the central half of each side: a 2000x1500 crop centred on the 4000x3000
        // array spans (1000, 750) to (3000, 2250).
        assertEquals(new Rect(1000, 750, 3000, 2250), ShadowCaptureSession.repeating.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, camera.zoomRatio(), 0f);
        camera.stopRunning();
        assertFalse(camera.running());
        // With the camera stopped, the torch goes through CameraManager's torch mode for camera
        // "0".
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        assertTrue(shadowOf(Host.context().getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void closesTheCameraWhenThePreviewFailsToStart () {
        // With refuse set, the preview session does not start, and the camera must end up stopped
        // and closed.
        ShadowCaptureSession.refuse = true;
        final CameraDevice camera = CameraDevice.devices()[0];
        camera.startRunning((buffer, width, height, timestamp) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.running());
        // camera2 throws IllegalStateException from createCaptureRequest once a device is closed,
        // so this shows the camera was closed.
        assertThrows(IllegalStateException.class, () -> ShadowCaptureSession.session.getDevice()
                .createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW));
    }

    static CameraDevice start (CameraDevice camera) {
        camera.setPreviewResolution(320, 240);
        camera.startRunning((buffer, width, height, timestamp) -> { });
        // Idling the main looper lets the camera finish opening before running() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.running());
        return camera;
    }

    /** Starts the preview, shows one frame and stops; gives the frame's size and its corners' colours. */
    static int[] preview (CameraDevice camera, boolean interleaved) throws Exception {
        final AtomicReference<int[]> frame = new AtomicReference<>();
        camera.setPreviewResolution(320, 240);
        camera.startRunning((buffer, width, height, timestamp) -> {
            // Pixel indices of the top-left, top-right, bottom-left and bottom-right corners; for
            // 320x240 they are 0, 319, 76480 and 76799.
            final int[] corners = { 0, width - 1, (height - 1) * width, height * width - 1 };
            final int[] got = { width, height, 0, 0, 0, 0 };
            for (int i = 0; i < 4; ++i)
                got[2 + i] = (buffer.get(4 * corners[i]) & 255) << 16 | (buffer.get(4 * corners[i] + 1) & 255) << 8 | buffer.get(4 * corners[i] + 2) & 255;
            frame.set(got);
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.running());
        Host.showFrame(ShadowCaptureSession.repeating, camera.previewResolution(), interleaved);
        Host.idleUntil(() -> frame.get() != null);
        camera.stopRunning();
        return frame.get();
    }
}
