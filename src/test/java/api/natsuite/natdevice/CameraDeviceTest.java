package api.natsuite.natdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import com.bralerix.rungame.host.Host;
import com.bralerix.rungame.host.ShadowCaptureSession;
import com.bralerix.rungame.host.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    @Test
    public void streamsPreviewFrames() throws Exception {
        Host.addCamera("0", false);
        CameraDevice camera = CameraDevice.devices()[0];
        camera.setPreviewResolution(320, 240);
        AtomicReference<int[]> got = new AtomicReference<>();
        camera.startRunning((buffer, w, h, ts) -> got.set(new int[] { w, h, buffer.get(0) & 255, buffer.get(1) & 255, buffer.get(2) & 255 }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.running());
        ShadowYuvImage.setFrame(320, 240, new int[][] { {81, 90, 240}, {145, 54, 34}, {41, 240, 110}, {235, 128, 128} }, false);
        Surface surface = ShadowCaptureSession.repeating.getTargets().iterator().next();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        for (int i = 0; i < 200 && got.get() == null; ++i) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println(java.util.Arrays.toString(got.get()));
        camera.stopRunning();
    }
}
