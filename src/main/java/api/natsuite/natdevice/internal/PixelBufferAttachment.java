/*
 * Receives camera frames through an ImageReader surface, converts each frame natively into a
 * reusable RGBA buffer, and hands that buffer to a delegate on the session handler's thread.
 * Frames arrive on a private HandlerThread, and the processing thread waits until the delegate
 * returns before taking the next frame. The single RGBA buffer is shared between the two threads,
 * and that wait is what keeps it from being overwritten while the delegate reads it. release()
 * detaches the listener and shuts the processing thread down.
 */
package api.natsuite.natdevice.internal;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import api.natsuite.natdevice.PixelBufferHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

public final class PixelBufferAttachment implements ImageReader.OnImageAvailableListener {

    private final PixelBufferHandler delegate;
    private final Handler handler;
    private final int orientation;
    private final boolean mirror;
    private final ImageReader imageReader;
    private final HandlerThread processingThread;
    private final Handler processingHandler;
    /**
     * Direct buffers sized from the constructor's width and height: RGBA uses 4 bytes per pixel
     * and YUV uses 12 bits per pixel, so 640x480 gives 1228800 and 460800 bytes.
     */
    private final ByteBuffer rgbaBuffer, yuvBuffer;

    public PixelBufferAttachment (int width, int height, int orientation, boolean isFrontFacing, PixelBufferHandler delegate, Handler sessionHandler) {
        // Up to 3 images can be held at once before the camera has to wait.
        this.imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
        this.rgbaBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        this.yuvBuffer = ByteBuffer.allocateDirect(width * height * 12 / 8).order(ByteOrder.nativeOrder());
        this.processingThread = new HandlerThread("NatDevice PixelBufferAttachment Thread");
        this.delegate = delegate;
        this.handler = sessionHandler;
        this.orientation = orientation;
        this.mirror = isFrontFacing;
        // The thread must be started before its looper is read on the next line.
        processingThread.start();
        this.processingHandler = new Handler(processingThread.getLooper());
        this.imageReader.setOnImageAvailableListener(this, processingHandler);
    }

    public Surface getSurface () {
        return imageReader.getSurface();
    }

    public void release () {
        // The listener is cleared before closing so no callback runs against a closed reader, and
        // the reader is closed on the processing thread once a frame being copied there is done.
        imageReader.setOnImageAvailableListener(null, handler);
        processingHandler.post(imageReader::close);
        // quitSafely still runs messages already queued, so the posted close executes before the
        // thread ends.
        processingThread.quitSafely();
    }

    @Override
    public void onImageAvailable (ImageReader imageReader) {
        try {
            // Acquire image
            final Image image = imageReader.acquireLatestImage();
            if (image == null) return;
            // Copy
            final Image.Plane yPlane = image.getPlanes()[0];
            final Image.Plane uPlane = image.getPlanes()[1];
            final Image.Plane vPlane = image.getPlanes()[2];
            final long timestamp = image.getTimestamp();
            // Odd orientation values swap the reported dimensions: a 640x480 image with
            // orientation 1 is delivered as 480 wide by 640 high.
            final int width = orientation % 2 == 1 ? image.getHeight() : image.getWidth();
            final int height = orientation % 2 == 1 ? image.getWidth() : image.getHeight();
            // The native copy gets the unrotated full size and applies orientation and mirroring
            // itself, writing RGBA into rgbaBuffer and using yuvBuffer as working space.
            copyFrame(
                yPlane.getBuffer(), yPlane.getRowStride(),
                uPlane.getBuffer(), uPlane.getRowStride(),
                vPlane.getBuffer(), vPlane.getRowStride(),
                uPlane.getPixelStride(),
                rgbaBuffer, yuvBuffer,
                image.getWidth(), image.getHeight(),
                orientation, mirror
            );
            // Close
            image.close();
            // Dispatch
            final Semaphore barrier = new Semaphore(0);
            handler.post(() -> {
                try {
                    delegate.onFrame(rgbaBuffer, width, height, timestamp);
                }
                finally {
                    // Released in finally so the processing thread is never left blocked if the
                    // delegate throws.
                    barrier.release();
                }
            });
            // Blocks until the delegate has finished with rgbaBuffer, so the next frame cannot
            // overwrite it mid-read.
            barrier.acquire();
        }
        catch (Exception ex) {
            // Any failure, including an interrupted wait, drops only this frame; the listener
            // stays registered.
            Log.e("NatSuite", "NatDevice Error: PixelBufferAttachment failed to read frame", ex);
        }
    }

    private final native void copyFrame (ByteBuffer inY, int strideY, ByteBuffer inU, int strideU, ByteBuffer inV, int strideV, int strideUV, ByteBuffer outRGBA, ByteBuffer yuv, int fullWidth, int fullHeight, int orientation, boolean mirror);
}
