/*
 * Drives a hardware video encoder and an optional audio encoder and forwards their output to a
 * MediaWriter. A subclass configures the codecs and must call start before any other method,
 * because every method uses the fields that start sets. commitFrame and commitSamples fill encoder
 * input buffers on the caller's thread, while one flusher thread per codec drains encoded output
 * into the writer. finishWriting queues end-of-stream on each codec; each flusher then stops and
 * releases its codec and calls the writer's finishWriting with the stored callback.
 */
package api.natsuite.natcorder.internal;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import api.natsuite.natcorder.MediaRecorder;

import java.nio.ByteBuffer;

public abstract class HardwareRecorder implements MediaRecorder {

    private MediaCodec videoCodec, audioCodec;
    private MediaWriter mediaWriter;
    private MediaRecorder.Callback completionHandler;

    @Override
    public int frameWidth () {
        // Reads the width from the codec's input format, so it only works after start has set
        // videoCodec.
        return videoCodec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH);
    }

    @Override
    public int frameHeight () {
        return videoCodec.getInputFormat().getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override
    public void commitFrame (ByteBuffer pixelBuffer, long timestamp) {
        // A timeout of -1 blocks this thread until the encoder frees an input buffer.
        int inputBufferIndex = videoCodec.dequeueInputBuffer(-1);
        ByteBuffer inputBuffer = videoCodec.getInputBuffer(inputBufferIndex);
        int length = inputBuffer.capacity();
        // Enqueue
        Image inputImage = videoCodec.getInputImage(inputBufferIndex);
        Image.Plane[] inputPlanes = inputImage.getPlanes();
        Image.Plane YPlane = inputPlanes[0], UPlane = inputPlanes[1], VPlane = inputPlanes[2];
        // The native copy writes the pixel buffer into the three planes, using each plane's row
        // stride, the U plane's pixel stride for both chroma planes, and the image's own width and
        // height.
        copyFrame(
                pixelBuffer,
                YPlane.getBuffer(), YPlane.getRowStride(),
                UPlane.getBuffer(), UPlane.getRowStride(),
                VPlane.getBuffer(), VPlane.getRowStride(), UPlane.getPixelStride(),
                inputImage.getWidth(), inputImage.getHeight()
        );
        // Dividing by 1000 turns a nanosecond timestamp into the microseconds MediaCodec expects,
        // so 33,000,000 becomes 33,000.
        videoCodec.queueInputBuffer(inputBufferIndex, 0, length, timestamp / 1000, 0);
    }

    @Override
    public void commitSamples (float[] sampleBuffer, long timestamp) {
        int inputBufferIndex = audioCodec.dequeueInputBuffer(-1);
        ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferIndex);
        for (float sample : sampleBuffer) {
            // Scales a float sample to 16-bit PCM with truncation: 0.5 gives 16383 and 1.0 gives
            // 32767.
            short pcmSample = (short)(sample * Short.MAX_VALUE);
            inputBuffer.putShort(pcmSample);
        }
        // Each sample takes two bytes, so 1024 samples queue 2048 bytes.
        audioCodec.queueInputBuffer(inputBufferIndex, 0, sampleBuffer.length * 2, timestamp / 1000, 0);
    }

    @Override
    public void finishWriting (MediaRecorder.Callback callback) {
        // The callback is stored before end-of-stream is queued, because the flusher threads read
        // it once they see end-of-stream.
        this.completionHandler = callback;
        // Signal EOS
        int finalVideoIndex = videoCodec.dequeueInputBuffer(-1);
        videoCodec.queueInputBuffer(finalVideoIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Audio is optional; with no audio codec, only the video stream is ended.
        if (audioCodec != null) {
            int finalAudioIndex = audioCodec.dequeueInputBuffer(-1);
            audioCodec.queueInputBuffer(finalAudioIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Each codec is started before its flusher thread so the thread's first dequeue finds a
     * running codec; a null audioCodec means no audio codec is started and no audio thread is
     * created.
     */
    protected final void start (final MediaCodec videoCodec, final MediaCodec audioCodec, final MediaWriter mediaWriter) {
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.mediaWriter = mediaWriter;
        videoCodec.start();
        new Thread(videoCodecFlusher, getClass().getSimpleName() + " Video Encoding Thread").start();
        if (audioCodec != null) {
            audioCodec.start();
            new Thread(audioCodecFlusher, getClass().getSimpleName() + " Audio Encoding Thread").start();
        }
    }

    private final Runnable videoCodecFlusher = new Runnable() {
        @Override
        public void run () {
            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
            // Loops until end-of-stream; a failed dequeue is logged and retried after the 2 ms
            // pause rather than ending the thread.
            while (true) {
                // Try to dequeue
                int outputBufferIndex = -1;
                try {
                    Thread.sleep(2);
                    outputBufferIndex = videoCodec.dequeueOutputBuffer(frameInfo, -1);
                } catch (Exception ex) {
                    Log.e("NatSuite", "NatCorder Error: " + HardwareRecorder.this.getClass().getSimpleName() + " failed to fetch video encoder output", ex);
                    continue;
                }
                // Write
                if (outputBufferIndex < 0) continue;
                // Negative indices are status codes, not buffers, and are skipped; the buffer is
                // handed to the writer before it is released back to the codec.
                mediaWriter.appendVideoFrame(videoCodec.getOutputFormat(), videoCodec.getOutputBuffer(outputBufferIndex), frameInfo);
                videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                // On end-of-stream the codec is stopped and released here, then the writer is told
                // this stream is done; the writer receives this call once from each flusher
                // thread.
                if ((frameInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v("NatSuite", "NatCorder: " + HardwareRecorder.this.getClass().getSimpleName() + " video encoder encountered EOS");
                    videoCodec.stop();
                    videoCodec.release();
                    mediaWriter.finishWriting(completionHandler);
                    return;
                }
            }
        }
    };

    private final Runnable audioCodecFlusher = new Runnable() {
        @Override
        public void run () {
            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
            long lastPresentationTimestamp = 0;
            while (true) {
                // Try to dequeue
                int outputBufferIndex = -1;
                try {
                    Thread.sleep(2);
                    outputBufferIndex = audioCodec.dequeueOutputBuffer(frameInfo, -1);
                } catch (Exception ex) {
                    Log.e("NatSuite", "NatCorder Error: " + HardwareRecorder.this.getClass().getSimpleName() + " failed to fetch audio encoder output", ex);
                    continue;
                }
                // Write
                if (outputBufferIndex < 0) continue;
                // Keeps audio timestamps from going backwards: if the last value was 50,000 µs and
                // the codec reports 40,000, the frame is stamped 60,000 instead.
                frameInfo.presentationTimeUs = frameInfo.presentationTimeUs >= lastPresentationTimestamp
                        ? frameInfo.presentationTimeUs
                        : (lastPresentationTimestamp + 10_000);
                lastPresentationTimestamp = frameInfo.presentationTimeUs;
                mediaWriter.appendAudioFrame(audioCodec.getOutputFormat(), audioCodec.getOutputBuffer(outputBufferIndex), frameInfo);
                audioCodec.releaseOutputBuffer(outputBufferIndex, false);
                if ((frameInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v("NatSuite", "NatCorder: " + HardwareRecorder.this.getClass().getSimpleName() + " audio encoder encountered EOS");
                    audioCodec.stop();
                    audioCodec.release();
                    mediaWriter.finishWriting(completionHandler);
                    return;
                }
            }
        }
    };

    /**
     * Copy a pixel buffer into the encoder's Y, U and V planes
     * */
    private final native void copyFrame (
            ByteBuffer pixelBuffer,
            ByteBuffer YBuffer, int YRowStride,
            ByteBuffer UBuffer, int URowStride,
            ByteBuffer VBuffer, int VRowStride, int UVPixelStride,
            int frameWidth, int frameHeight
    );
}
