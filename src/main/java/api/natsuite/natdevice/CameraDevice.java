/*
 * Wraps one Android camera2 camera as a MediaDevice. It lists the cameras that can output
 * YUV_420_888, reports capability flags and optics from CameraCharacteristics, and streams preview
 * frames and still photos into two PixelBufferAttachment surfaces. Resolution, frame rate and
 * orientation are read only by startRunning, so they must be set before it. The control setters
 * change the shared previewBuilder and photoBuilder and re-issue requests on captureSession, and
 * these three exist only between onConfigured and stopRunning. Photo capture and tap-to-focus are
 * state machines: the public methods set previewState and submit a trigger, and captureCallback
 * moves the state on each capture result until the repeating preview is restored.
 */
package api.natsuite.natdevice;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import api.natsuite.natdevice.internal.PixelBufferAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lint's permission check on openCamera is suppressed; if the camera permission is missing,
 * startRunning catches the SecurityException and logs it.
 */
@SuppressWarnings ({"MissingPermission"})
public final class CameraDevice implements MediaDevice {

    /**
     * Flag for front-facing camera.
     */
    public static final int FRONT_FACING = 1<<6;

    /**
     * Flag for flash hardware.
     */
    public static final int FLASH_SUPPORTED = 1<<7;

    /**
     * Flag for torch hardware.
     */
    public static final int TORCH_SUPPORTED = 1<<8;

    /**
     * Flag for custom exposure points.
     */
    public static final int EXPOSURE_POINT_SUPPORTED = 1<<9;

    /**
     * Flag for custom focus points.
     */
    public static final int FOCUS_POINT_SUPPORTED = 1<<10;

    /**
     * Flag for exposure lock.
     */
    public static final int EXPOSURE_LOCK_SUPPORTED = 1<<11;

    /**
     * Flag for focus lock.
     */
    public static final int FOCUS_LOCK_SUPPORTED = 1<<12;

    /**
     * Flag for white balance lock.
     */
    public static final int WHITE_BALANCE_LOCK_SUPPORTED = 1<<13;

    // Values of previewState. STATE_PREVIEW means the repeating preview runs undisturbed. The
    // other states are steps of the focus-point and photo sequences, and only
    // captureCallback.process and the methods it calls move between them.
    private static final int STATE_PREVIEW = 0;
    // Set by setFocusPoint until a result for the tagged focus request arrives.
    private static final int STATE_WAITING_FOCUS_POINT = 1;
    // Set by capturePhoto; left once AF reports a settled state, either for the still capture or
    // for precapture metering.
    private static final int STATE_WAITING_FOCUS_LOCK = 2;
    // Entered by preCapturePhoto; left when AE reports PRECAPTURE, FLASH_REQUIRED or CONVERGED, or
    // after 90 results.
    private static final int STATE_WAITING_PRECAPTURE = 3;
    // Waits until AE is no longer in PRECAPTURE, or for 90 more results, before taking the still
    // capture.
    private static final int STATE_WAITING_NON_PRECAPTURE = 4;
    // Set while the still capture runs with the repeating preview stopped; the total result
    // returns to STATE_PREVIEW.
    private static final int STATE_PHOTO = 5;

    // Tag placed on the tap-to-focus request; in STATE_WAITING_FOCUS_POINT, process resumes
    // autofocus only for results whose request carries it.
    private static final String FOCUS_TAG = "NATDEVICE_FOCUS";

    /**
     * Portrait orientation.
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * Upside-down portrait orientation.
     */
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;

    /**
     * Landscape orientation with device bottom on the left.
     */
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;

    /**
     * Landscape orientation with device bottom on the right.
     */
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 4;

    /**
     * Flash disabled.
     */
    public static final int FLASH_OFF = 0;

    /**
     * Flash enabled.
     */
    public static final int FLASH_ON = 1;

    /**
     * Flash enabled based on scene.
     */
    public static final int FLASH_AUTO = 2;

    /**
     * All currently available camera devices.
     */
    public static CameraDevice[] devices() {
        // No Context is passed in, so the current Application is fetched by reflection on
        // ActivityThread.currentApplication. Any failure here or in the loop goes to the catch
        // below.
        try {
            @SuppressLint("PrivateApi")
            final Application application = (Application)Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            final CameraManager cameraAPI = (CameraManager)application.getSystemService(Context.CAMERA_SERVICE);
            final ArrayList<CameraDevice> cameras = new ArrayList<>();
            for (final String id : cameraAPI.getCameraIdList()) {
                final CameraCharacteristics capabilities = cameraAPI.getCameraCharacteristics(id);
                final StreamConfigurationMap configurationMap = capabilities.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Only cameras that can produce YUV_420_888 output are listed, and every
                // CameraDevice shares the one CameraManager.
                if (configurationMap.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    cameras.add(new CameraDevice(id, capabilities, cameraAPI));
            }
            return cameras.toArray(new CameraDevice[0]);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for cameras", ex);
            // On failure an empty array is returned instead of null, so callers can iterate
            // without a check.
            return new CameraDevice[0];
        }
    }

    /**
     * Unique identifier for this device on the current running system.
     */
    public String uniqueID () {
        return cameraId;
    }

    /**
     * Flags describing supported media device features such as the device's position in the system.
     */
    public int flags () {
        // Every camera is INTERNAL; the feature flags start at bit 6.
        int flags = MediaDevice.INTERNAL;
        // Each capability ORs in its own bit. Example: a front camera with flash and one AF region
        // gives INTERNAL | FRONT_FACING | FLASH_SUPPORTED | TORCH_SUPPORTED |
        // FOCUS_POINT_SUPPORTED, plus any lock bits.
        flags |= characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT ? FRONT_FACING : 0;
        // One flash unit backs both the still flash and the torch, so one characteristic sets both
        // bits.
        flags |= characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ? FLASH_SUPPORTED | TORCH_SUPPORTED : 0;
        // A nonzero maximum count of metering regions means custom points are accepted;
        // setExposurePoint and setFocusPoint run the same check and return early on zero.
        flags |= characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0 ? EXPOSURE_POINT_SUPPORTED : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0 ? FOCUS_POINT_SUPPORTED : 0;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) ? EXPOSURE_LOCK_SUPPORTED : 0;
        // Focus lock is reported only if AF mode OFF is available, because setFocusLock locks
        // focus by switching AF to OFF.
        final int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (focusModes != null)
            for (final int mode : focusModes)
                if (mode == CaptureRequest.CONTROL_AF_MODE_OFF)
                    flags |= FOCUS_LOCK_SUPPORTED;
        flags |= characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) ? WHITE_BALANCE_LOCK_SUPPORTED : 0;
        return flags;
    }

    /**
     * Get the camera horizontal field of view in degrees.
     */
    public float horizontalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        // Uses the first listed focal length and the sensor's physical width, both in millimetres:
        // fov = 2·atan(w / 2f). For example, a 4.8 mm wide sensor with a 4.0 mm focal length gives
        // 2·atan(0.6) ≈ 61.9°.
        final double fov = 2.0 * Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth() / (2.0 * focalLength));
        return (float)Math.toDegrees(fov);
    }

    /**
     * Get the camera vertical field of view in degrees.
     */
    public float verticalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        // Same formula with the sensor height. For example, 3.6 mm high at 4.0 mm focal length
        // gives 2·atan(0.45) ≈ 48.5°.
        final double fov = 2.0 * Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight() / (2.0 * focalLength));
        return (float)Math.toDegrees(fov);
    }

    /**
     * Minimum exposure bias supported by this device.
     */
    public float minExposureBias () {
        // The compensation range is in integer steps and the step size is in EV, so each bound is
        // steps × step. For example, a range of [-12, 12] with a step of 1/6 gives -2.0 EV.
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower() *
                characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    /**
     * Maximum exposure bias supported by this device.
     */
    public float maxExposureBias () {
        // With the same example values, the upper bound 12 × 1/6 gives +2.0 EV.
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper() *
                characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    /**
     * Maximum zoom ratio supported by this device.
     * The minimum zoom ratio for all devices is 1x.
     */
    public float maxZoomRatio () {
        // Reports only the largest digital crop factor; setZoomRatio applies zoom through
        // SCALER_CROP_REGION.
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /**
     * Preview resolution in pixels.
     */
    public Size previewResolution () {
        return previewSize;
    }

    /**
     * Set the preview resolution in pixels.
     * The resolution will be at least as large as the given resolution.
     * Defaults to {@code 1280x720}.
     * <p><strong>NOTE:</strong>This should be used before calling {@link #startRunning}</p>
     * @param width Preview width in pixels.
     * @param height Preview height in pixels.
     */
    public void setPreviewResolution (final int width, final int height) {
        // Picks the smallest SurfaceTexture output size that covers the request. The attachments
        // are sized from previewSize only in startRunning, so changing it during a session has no
        // effect.
        previewSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " preview resolution set to " + previewSize.toString());
    }

    /**
     * Photo resolution in pixels.
     */
    public Size photoResolution () {
        return photoSize;
    }

    /**
     * Set the photo resolution in pixels.
     * The resolution will be at least as large as the given resolution.
     * Defaults to {@code 9999x9999}.
     * <p><strong>NOTE:</strong>This should be used before calling {@link #startRunning}</p>
     * @param width Photo width in pixels.
     * @param height Photo height in pixels.
     */
    public void setPhotoResolution (final int width, final int height) {
        // Uses the same size list and rule as the preview. If no listed size reaches the requested
        // size, such as the 9999x9999 default, closestResolution falls back to the first size in
        // the list.
        photoSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " photo resolution set to " + photoSize.toString());
    }

    /**
     * Capture frame rate.
     */
    public int frameRate () {
        // Upper bound of the AE target FPS range chosen by setFrameRate.
        return framerate.getUpper();
    }

    /**
     * Set the capture frame rate.
     * Defaults to `30`.
     * <p><strong>NOTE:</strong>This should be used before calling {@link #startRunning}</p>
     * @param frameRate Target frame rate.
     */
    public void setFrameRate (final int frameRate) {
        // Find all the ranges that we can work with
        final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Evaluate all ranges for best choice based on frame rate and range length
        this.framerate = ranges[0];
        // Score = distance of the range's upper bound from the target, minus the range's width;
        // lower is better, so a wider range wins when upper bounds are equally close. For a target
        // of 30: [15,30] scores -15, [30,30] scores 0, and [7,30] scores -23 and wins.
        int framerateScore = Math.abs(frameRate - this.framerate.getUpper()) - (this.framerate.getUpper() - this.framerate.getLower());
        for (int i=1; i<ranges.length; ++i) {
            final Range<Integer> range = ranges[i];
            final int otherFramerateScore = Math.abs(frameRate - range.getUpper()) - (range.getUpper() - range.getLower());
            // The comparison is strict, so on a tie the earlier range in the camera's list is
            // kept.
            if (otherFramerateScore < framerateScore) {
                this.framerate = range;
                framerateScore = otherFramerateScore;
            }
        }
        Log.d("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " framerate set to " + this.framerate.toString());
    }

    /**
     * Exposure bias representing the log base 2 value of the exposure level.
     * This ranges from `minExposureBias` to `maxExposureBias`
     */
    public float exposureBias () {
        // Before startRunning there is no builder, so 0 EV is reported.
        if (previewBuilder == null) return 0f;
        final Integer exposureBias = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (exposureBias == null) return 0f;
        // The stored value is in integer steps. For example, 3 steps × 1/3 EV gives 1.0 EV.
        return exposureBias.floatValue() *
                characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    /**
     * Set the exposure bias.
     */
    public void setExposureBias (final float bias) {
        try {
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // The bias is converted to whole steps by truncating toward zero. For example, 0.5 EV
            // with a 1/3 step gives (int)1.5 = 1 step, which is about 0.33 EV.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            // Re-issuing the repeating request applies the value to the preview. Before
            // startRunning the builder and session are null, so the call fails inside the try and
            // is only logged.
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set exposure bias", ex);
        }
    }

    /**
     * Whether exposure is locked.
     */
    public boolean exposureLock () {
        // Reads back the last lock written to the builder, not a state reported by the camera.
        return  previewBuilder != null && previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    }

    /**
     * Lock the exposure at it's current value.
     */
    public void setExposureLock (final boolean locked) {
        try {
            // The lock goes on both builders so a still capture keeps the preview's exposure. Only
            // the preview request is re-issued; photoBuilder is used at the next capturePhoto.
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, locked);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set exposure lock", ex);
        }
    }

    /**
     * Lock exposure at the given point in preview coordinates.
     * This only has an effect if `EXPOSURE_POINT_SUPPORTED` is present in the `flags` property.
     */
    public void setExposurePoint (final float x, final float y) {
        // Check for support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) == 0)
            return;
        try {
            // Compute metering rect in sensor coordinates
            final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // x and y are scaled as fractions of the sensor's active array, and a 300x300 region
            // is placed around the point, clamped at the top and left edges. Example: 0.5, 0.5 on
            // a 4000x3000 array gives centre (2000, 1500) and region origin (1850, 1350); x = 0.01
            // gives _x = 40 and an origin x of 0.
            final float _x = x * sensorRect.width();
            final float _y = y * sensorRect.height();
            final MeteringRectangle focusPoint = new MeteringRectangle(
                    (int)Math.max(_x - 150, 0), (int)Math.max(_y - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            // Set properties
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { focusPoint });
            // AE regions are used only while 3A runs in AUTO control mode with AE on, so both are
            // set together with the region.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Issue single capture request
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to issue exposure event", ex);
        }
    }

    /**
     * Flash mode used for photo captures.
     */
    public int flashMode () {
        // Without flash hardware, the mode is always reported as off.
        if (!characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            return FLASH_OFF;
        // Auto-flash is detected from the AE mode first, because setFlashMode leaves FLASH_MODE
        // off for it. Before startRunning photoBuilder is null and OFF is returned.
        if (photoBuilder != null) {
            if (photoBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
                return FLASH_AUTO;
            if (photoBuilder.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_SINGLE)
                return FLASH_ON;
        }
        return FLASH_OFF;
    }

    /**
     * Set the flash mode for photo captures.
     */
    public void setFlashMode (final int flashMode) {
        try {
            // Each case writes both the AE mode and the flash mode, so switching overwrites the
            // other mode's settings. Values other than the three constants change nothing. Only
            // photoBuilder is touched, so the preview is unaffected and the mode applies at the
            // next still capture.
            switch (flashMode) {
                case FLASH_OFF -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                case FLASH_ON -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                }
                // In auto mode the AE routine decides when to fire, and FLASH_MODE stays OFF;
                // flashMode reads this pair back as FLASH_AUTO.
                case FLASH_AUTO -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set flash mode", ex);
        }
    }

    /**
     * Whether focus is locked for the current focus point.
     */
    public boolean focusLock () {
        // Locked is read as AF mode OFF, the same value setFocusLock writes.
        return previewBuilder != null && previewBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    /**
     * Lock focus.
     * @param locked Lock focus at the current position.
     */
    public void setFocusLock (final boolean locked) {
        try {
            // focusMode is stored so resumeAutoFocus can restore it after a tap-to-focus, which
            // switches AF to AUTO for its scan.
            focusMode = locked ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set focus lock", ex);
        }
    }

    /**
     * Focus at the given point in preview coordinates.
     * This only has an effect if `FOCUS_POINT_SUPPORTED` is present in the `flags` property.
     */
    public void setFocusPoint (final float x, final float y) {
        // Check for support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0) return;
        // Check if we have a preview
        if (previewBuilder == null) return;
        // Check state
        if (previewState != STATE_PREVIEW) return;
        // Compute focus rect in sensor coordinates
        final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Builds the same 300x300 region as setExposurePoint, with the point as fractions of the
        // active array. Calls made while a photo or focus sequence is in progress have already
        // returned, because previewState must be STATE_PREVIEW.
        final float _x = x * sensorRect.width();
        final float _y = y * sensorRect.height();
        final MeteringRectangle focusPoint = new MeteringRectangle(
                (int)Math.max(_x - 150, 0), (int)Math.max(_y - 150, 0), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1
        );
        // Stop current preview
        try {
            // Preview frames stop here; only resumeAutoFocus re-issues the repeating request, when
            // the tagged result arrives.
            captureSession.stopRepeating();
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                             uniqueID() + " failed to stop preview for focus event", ex);
            return;
        }
        // Cancel any ongoing autofocus
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        // A CANCEL trigger with AF set to OFF is sent as its own capture to end any running scan
        // before the new region is applied.
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set control mode for focus event", ex);
            return;
        }
        // Set properties
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { focusPoint });
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // AUTO mode with a START trigger runs one focus scan on the new region. The builder keeps
        // these values, so resumeAutoFocus resets the trigger to IDLE and restores focusMode.
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // The tag stays on previewBuilder, so later requests built from it carry it too; process
        // checks the tag only in STATE_WAITING_FOCUS_POINT.
        previewBuilder.setTag(FOCUS_TAG);
        // Capture
        try {
            // The state is changed before submitting, so the callback for this request already
            // sees STATE_WAITING_FOCUS_POINT.
            previewState = STATE_WAITING_FOCUS_POINT;
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to issue focus event", ex);
        }
    }

    /**
     * Whether the torch is currently enabled.
     */
    public boolean torchEnabled () {
        return torchEnabled;
    }

    /**
     * Set the torch state.
     * Torch will be in the off state by default.
     * This only has an effect if `TORCH_SUPPORTED` is present in the `flags` property.
     * @param enable Enable or disable the torch.
     */
    public void setTorchEnabled (final boolean enable) {
        // While a session runs, the torch is driven through FLASH_MODE on the repeating preview
        // request. Otherwise it uses CameraManager.setTorchMode, which does not need an open
        // camera.
        if (previewBuilder != null) {
            final int flashMode = enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                // The cached flag is updated only after the request is accepted, so a failure
                // leaves torchEnabled at its previous value.
                this.torchEnabled = enable;
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                        uniqueID() + " failed to set torch mode", ex);
            }
        } else {
            try {
                this.manager.setTorchMode(cameraId, enable);
                this.torchEnabled = enable;
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                        uniqueID() + " failed to set torch mode", ex);
            }
        }
    }

    /**
     * Whether white balance is locked.
     */
    public boolean whiteBalanceLock () {
        return previewBuilder != null && previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }

    /**
     * Lock the white balance at its current state.
     * @param locked Whether to lock white balance at its current state.
     */
    public void setWhiteBalanceLock (final boolean locked) {
        try {
            // Same pattern as setExposureLock: both builders change, and only the preview request
            // is re-issued now.
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, locked);
            photoBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, locked);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set white balance lock", ex);
        }
    }

    /**
     * Current relative zoom ratio supported by this device.
     * The minimum value for all devices is 1x.
     */
    public float zoomRatio () {
        try {
            final float width = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width();
            // Zoom is recovered as active-array width divided by crop width; for example, 4000 /
            // 2000 gives 2x. If the builder is null or holds no crop region, the lookup throws and
            // 1x is returned.
            final int cropWidth = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
            return width / cropWidth;
        } catch (Exception ex) {
            return 1f;
        }
    }

    /**
     * Set the current zoom ratio.
     */
    public void setZoomRatio (final float zoomRatio) {
        try {
            final Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Applies a centred crop of size / zoom. Example: a 4000x3000 array at 2x gives a
            // 2000x1500 crop with margins 1000 and 750, so Rect(1000, 750, 3000, 2250).
            final float cropWidth = sensorSize.width() / zoomRatio;
            final float cropHeight = sensorSize.height() / zoomRatio;
            final float marginLeft = (sensorSize.width() - cropWidth) / 2;
            final float marginTop = (sensorSize.height() - cropHeight) / 2;
            final Rect cropRegion = new Rect((int)marginLeft, (int)marginTop,
                    (int)(marginLeft + cropWidth), (int)(marginTop + cropHeight));
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            // Both builders get the same crop, so photos match the preview's framing.
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                    uniqueID() + " failed to set zoom ratio", ex);
        }
    }

    /**
     * Set the video orientation.
     * @param orientation Video orientation.
     */
    public void setOrientation (final int orientation) {
        // Stored as quarter turns
        switch (orientation) {
            // Stored as quarter turns: portrait 3, upside-down 1, landscape-left 0,
            // landscape-right 2. Any other value keeps the previous orientation. The value is read
            // only when startRunning creates the attachments.
            case ORIENTATION_PORTRAIT -> this.orientation = 3;
            case ORIENTATION_PORTRAIT_UPSIDE_DOWN -> this.orientation = 1;
            case ORIENTATION_LANDSCAPE_LEFT -> this.orientation = 0;
            case ORIENTATION_LANDSCAPE_RIGHT -> this.orientation = 2;
        }
        // Front cameras add two quarter turns, mod 4. For example, portrait 3 becomes 1 and
        // landscape-left 0 becomes 2.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
            this.orientation = (this.orientation + 2) % 4;
        }
    }

    /**
     * Whether the device is currently running.
     */
    public boolean running () {
        // Running means a session has been configured; between startRunning and onConfigured this
        // still returns false.
        return captureSession != null;
    }

    /**
     * Start running this device and delivering preview frames.
     */
    public void startRunning (final PixelBufferHandler delegate) {
        // Camera and session state callbacks run on the main looper, while the attachments deliver
        // frames through a handler on the calling thread's looper. Looper.myLooper() is null on a
        // thread without one, and Handler cannot be built on null, so startRunning needs a thread
        // with a Looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Handler sessionHandler = new Handler(Looper.myLooper());
        // Front cameras are flagged as mirrored for both attachments.
        final boolean mirrored = characteristics.get(CameraCharacteristics.LENS_FACING)
                == CameraMetadata.LENS_FACING_FRONT;
        // Create output attachments
        this.previewDelegate = delegate;
        // The lambdas read previewDelegate at each frame instead of capturing the argument, so
        // when stopRunning clears the field, delivery stops without touching the attachments.
        final PixelBufferAttachment previewAttachment = new PixelBufferAttachment(
                previewSize.getWidth(), previewSize.getHeight(), orientation, mirrored,
                (data, width, height, timestamp) -> {
                    final PixelBufferHandler _delegate = this.previewDelegate;
                    if (_delegate != null) _delegate.onFrame(data, width, height, timestamp);
                }, sessionHandler
        );
        // Photo frames go to photoDelegate, which capturePhoto sets; a frame that arrives with no
        // delegate set is dropped.
        final PixelBufferAttachment photoAttachment = new PixelBufferAttachment(
                photoSize.getWidth(), photoSize.getHeight(), orientation, mirrored,
                (data, width, height, timestamp) -> {
                    final PixelBufferHandler _delegate = this.photoDelegate;
                    if (_delegate != null) _delegate.onFrame(data, width, height, timestamp);
                }, sessionHandler
        );
        // Start preview
        try {
            // Opening is asynchronous, and setup continues in onOpened. Every failure path in
            // these callbacks releases both attachments.
            this.manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened (@NonNull android.hardware.camera2.CameraDevice camera) {
                    final CaptureRequest.Builder previewBuilder;
                    final CaptureRequest.Builder photoBuilder;
                    // Create request
                    try {
                        // The preview template feeds the repeating stream; the still-capture
                        // template is used only for photos.
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (final CameraAccessException ex) {
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                                uniqueID() + " failed to build preview session", ex);
                        camera.close();
                        previewAttachment.release();
                        photoAttachment.release();
                        return;
                    }
                    // Each request targets only its own surface, while the session below is
                    // configured with both surfaces.
                    previewBuilder.addTarget(previewAttachment.getSurface());
                    photoBuilder.addTarget(photoAttachment.getSurface());
                    // Create session
                    try {
                        camera.createCaptureSession(
                                Arrays.asList(previewAttachment.getSurface(), photoAttachment.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured (@NonNull CameraCaptureSession session) {
                                        // Setup preview
                                        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                        // The range chosen by setFrameRate is applied only here,
                                        // which is why setFrameRate must come before startRunning.
                                        previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                        // Capture preview
                                        try {
                                            // The state is reset and the repeating request
                                            // submitted before the fields are published. If
                                            // submission fails, the fields stay null and running()
                                            // stays false.
                                            previewState = STATE_PREVIEW;
                                            session.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                                            // Publishing the session and builders makes running()
                                            // true and gives the control setters their targets.
                                            CameraDevice.this.captureSession = session;
                                            CameraDevice.this.previewBuilder = previewBuilder;
                                            CameraDevice.this.photoBuilder = photoBuilder;
                                            Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " started preview");
                                        } catch (final CameraAccessException ex) {
                                            camera.close();
                                            previewAttachment.release();
                                            photoAttachment.release();
                                            Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                                                    uniqueID() + " failed to start preview", ex);
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed (@NonNull CameraCaptureSession session) {
                                        camera.close();
                                        previewAttachment.release();
                                        photoAttachment.release();
                                        Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                                                uniqueID() + " failed to configure capture session to start preview");
                                    }
                                }, mainHandler
                        );
                    } catch (final CameraAccessException ex) {
                        camera.close();
                        previewAttachment.release();
                        photoAttachment.release();
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " +
                                uniqueID() + " failed to create capture session to start preview", ex);
                    }
                }
                // Attachments are released whenever the camera closes, including the close that
                // stopRunning issues.
                @Override
                public void onClosed (@NonNull android.hardware.camera2.CameraDevice camera) {
                    previewAttachment.release();
                    photoAttachment.release();
                }
                @Override
                public void onDisconnected (@NonNull android.hardware.camera2.CameraDevice camera) {
                    camera.close();
                    previewAttachment.release();
                    photoAttachment.release();
                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " disconnected");
                }
                @Override
                public void onError (@NonNull android.hardware.camera2.CameraDevice camera, int error) {
                    camera.close();
                    previewAttachment.release();
                    photoAttachment.release();
                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " encountered error:" + error);
                }
            }, mainHandler);
        } catch (final CameraAccessException ex) {
            // openCamera failed before any callback was registered, so the attachments are
            // released here.
            previewAttachment.release();
            photoAttachment.release();
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to acquire hardware connection", ex);
        } catch (final SecurityException ex) {
            previewAttachment.release();
            photoAttachment.release();
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to acquire hardware connection due to permissions error", ex);
        }
    }

    /**
     * Stop running this device.
     */
    public void stopRunning () {
        try {
            // The delegates are cleared first, so no frame reaches callers after this call, even
            // if closing fails.
            this.previewDelegate = null;
            this.photoDelegate = null;
            captureSession.stopRepeating();
            // Closing the device leads to onClosed, which releases the attachments.
            captureSession.getDevice().close();
            Log.v("NatSuite", "NatDevice: Camera " + uniqueID() + " stopped preview");
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + uniqueID() + " failed to stop preview", ex);
        } finally {
            // The finally block resets the fields even when stopping fails or nothing was running,
            // leaving running() false.
            captureSession = null;
            previewBuilder = null;
            photoBuilder = null;
        }
    }

    /**
     * Capture a still photo which will be delivered via the given delegate.
     */
    public void capturePhoto (final PixelBufferHandler delegate) {
        try {
            // The delegate receives the frame delivered to the photo surface by the still capture.
            this.photoDelegate = delegate;
            // Starts the photo state machine: one AF START trigger is captured, and process moves
            // on once AF reports a settled state.
            previewState = STATE_WAITING_FOCUS_LOCK;
            // The START trigger stays on previewBuilder until resumePreview resets it to IDLE.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to trigger autofocus for photo capture", ex);
        }
    }

    private final String cameraId; // Unique ID
    // Quarter turns set by setOrientation and passed to both attachments in startRunning; 0 until
    // set.
    private int orientation; // Output orientation
    // The CameraManager shared from devices(); used to open the camera and to switch the torch
    // while not running.
    private final CameraManager manager;

    // Static capabilities read by the flag, optics, bias, zoom and metering methods.
    private final CameraCharacteristics characteristics;
    // Source of output sizes for the resolution setters.
    private final StreamConfigurationMap configurationMap;

    // Non-null only between onConfigured and stopRunning; each control method submits its requests
    // here.
    private CameraCaptureSession captureSession; // Hardware session
    // Mutable request builders shared by the setters and captureCallback; a change takes effect
    // only when a request is next built from them and submitted.
    private CaptureRequest.Builder previewBuilder; // Preview
    private CaptureRequest.Builder photoBuilder; // Still photo

    // Read by the attachment lambdas at frame time and cleared by stopRunning.
    private PixelBufferHandler previewDelegate;
    private PixelBufferHandler photoDelegate;

    private CameraDevice (
            final String cameraId,
            final CameraCharacteristics characteristics,
            CameraManager manager
    ) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        // configurationMap must be assigned before the default resolution calls below, because
        // they read it.
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = manager;
        // Default resolutions and frame rate
        setPreviewResolution(1280, 720);
        setPhotoResolution(9999, 9999);
        // Uses the same scoring as setFrameRate to aim for 30 fps, so framerate already holds a
        // range when startRunning reads it.
        setFrameRate(30);
    }

    // Preview Controller's State
    private int previewState;
    private Range<Integer> framerate;
    private Size previewSize, photoSize;
    // Result of the last successful setTorchEnabled; not read back from the camera.
    private boolean torchEnabled;
    // AF mode last chosen by setFocusLock; null until then, in which case resumeAutoFocus leaves
    // the AUTO mode from the focus-point request in place.
    private Integer focusMode;

    // Capture Callback
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Counts results spent in the precapture waiting states; a count above 90 ends the wait
        // even if AE never reports the expected state. It is reset on entering
        // STATE_WAITING_PRECAPTURE and again on leaving it.
        int stateCounter = 0;

        // Runs for partial and total results alike, so a state may see the same request more than
        // once, and AF or AE states missing from partial results arrive as null.
        private void process (final CaptureRequest request, final CaptureResult result) {
            // Read autofocus and autoexposure states
            final Integer focusState = result.get(CaptureResult.CONTROL_AF_STATE);
            final Integer exposureState = result.get(CaptureResult.CONTROL_AE_STATE);
            // Depending on state
            switch (previewState) {
                case STATE_PREVIEW -> { }
                // A null AF state means no AF report, and the photo is taken at once. Any settled
                // AF state leads to the still capture if AE is converged or unreported, and to AE
                // precapture otherwise. Scanning states keep waiting.
                case STATE_WAITING_FOCUS_LOCK -> {
                    if (focusState == null)
                        capturePhoto();
                    else
                    if (focusState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                        || focusState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                        || focusState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        focusState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                        focusState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        if (exposureState == null || exposureState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
                            capturePhoto();
                        else
                            preCapturePhoto();
                    }
                }
                // Waits for AE to report PRECAPTURE, FLASH_REQUIRED or CONVERGED, or for the
                // counter to reach 91, then moves to STATE_WAITING_NON_PRECAPTURE with the counter
                // reset. The counter grows only when none of the AE conditions match.
                case STATE_WAITING_PRECAPTURE -> {
                    if (exposureState == null || exposureState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || exposureState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        || exposureState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                        ++stateCounter > 90) {
                        stateCounter = 0;
                        previewState = STATE_WAITING_NON_PRECAPTURE;
                    }
                }
                // Any AE state other than PRECAPTURE, or no AE state, ends the wait; otherwise the
                // 91st such result does.
                case STATE_WAITING_NON_PRECAPTURE -> {
                    if (exposureState == null || exposureState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        ++stateCounter > 90) capturePhoto();
                }
                // Only a result whose request carries the tag resumes autofocus; results of other
                // requests are ignored.
                case STATE_WAITING_FOCUS_POINT -> {
                    if (FOCUS_TAG.equals(request.getTag()))
                        resumeAutoFocus();
                }
                // Partial results of the still capture are ignored; the total result restarts the
                // preview.
                case STATE_PHOTO -> {
                    if (result instanceof TotalCaptureResult)
                        resumePreview();
                }
            }
        }

        // Used by the focus-lock and non-precapture branches. It stops the repeating preview so
        // the still request runs alone, then submits photoBuilder with this callback, so its
        // result drives STATE_PHOTO.
        private void capturePhoto () {
            try {
                previewState = STATE_PHOTO;
                captureSession.stopRepeating();
                captureSession.capture(photoBuilder.build(), this, null);
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to capture photo", ex);
            }
        }

        // Fires AE precapture metering once, as a one-off request on the preview surface. Results
        // from the still-running repeating preview then drive STATE_WAITING_PRECAPTURE.
        private void preCapturePhoto () {
            try {
                previewState = STATE_WAITING_PRECAPTURE;
                stateCounter = 0;
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureSession.capture(previewBuilder.build(), this, null);
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to start pre-capture sequence for photo capture", ex);
            }
        }

        // Ends the photo sequence by returning to STATE_PREVIEW and re-issuing the repeating
        // request that capturePhoto stopped.
        private void resumePreview () {
            try {
                previewState = STATE_PREVIEW;
                // The AF and precapture triggers are reset to IDLE; leaving START on the repeating
                // request would retrigger autofocus or metering on every preview frame.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to restart preview after photo capture", ex);
            }
        }

        // Ends a tap-to-focus: it returns to STATE_PREVIEW, clears the START trigger, restores the
        // AF mode chosen by setFocusLock if any, and restarts the preview that setFocusPoint
        // stopped. The new AF region stays on the builder.
        private void resumeAutoFocus () {
            try {
                previewState = STATE_PREVIEW;
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                if (focusMode != null)
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to resume autofocus", ex);
            }
        }

        // Partial results feed the same state machine, so a state can advance before the total
        // result arrives.
        @Override
        public void onCaptureProgressed (@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(request, partialResult);
        }

        @Override
        public void onCaptureCompleted (@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(request, result);
        }
    };

    // Returns the smallest-area size that is at least width x height in both dimensions, or
    // sizes[0] if none qualifies. Area is computed as long so the subtraction cannot overflow, and
    // ties keep the earlier size. Example: from {1920x1080, 1280x720, 640x480}, 1280x720 yields
    // 1280x720, and 4000x4000 falls back to 1920x1080.
    private static Size closestResolution (final Size[] sizes, final int width, final int height) {
        final ArrayList<Size> candidates = new ArrayList<>();
        for (Size size : sizes) {
            if (size.getWidth() >= width && size.getHeight() >= height)
                candidates.add(size);
        }
        return candidates.size() == 0 ? sizes[0] : Collections.min(candidates, (lhs, rhs) ->
                Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight()));
    }

    static {
        // The NatDevice native library loads when the class is first initialised; if it cannot be
        // found, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("NatDevice");
    }
}
