package com.bralerix.rungame.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's camera session: it keeps the requests it is given, as the device would, so that the
 * host can answer them with capture results (Robolectric's session sends none).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Static, so this state outlives each session and each test until reset; captures only ever
     * grows here.
     */
    public static CaptureRequest repeating;
    public static final List<CaptureRequest> captures = new ArrayList<>();
    /** When set, the device refuses the repeating request, as a camera that was taken away does. */
    public static boolean refuse;
    public static CameraCaptureSession session;
    private static CameraCaptureSession.CaptureCallback captureCallback;
    @RealObject private CameraCaptureSessionImpl realSession;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        // Set before the refusal check, so a refused request still leaves this session for the
        // callbacks.
        session = realSession;
        if (refuse) throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        repeating = request;
        return 1;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        session = realSession;
        captures.add(request);
        // Only the newest callback is kept, so completing answers whoever made the last capture.
        captureCallback = callback;
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    /** The newest single capture request. */
    public static CaptureRequest last() {
        // With no capture yet this throws IndexOutOfBoundsException.
        return captures.get(captures.size() - 1);
    }

    /** The device completes the newest single capture with the given result. */
    public static void completeCapture(TotalCaptureResult result) {
        // The session passed is the one that last took any request, not necessarily the one that
        // captured.
        captureCallback.onCaptureCompleted(session, last(), result);
    }

    /** The device reports a partial result for the newest single capture. */
    public static void progressCapture(CaptureResult result) {
        captureCallback.onCaptureProgressed(session, last(), result);
    }
}
