/*
 * Builds the video and audio encoder formats from the constructor's arguments, creates and
 * configures an AVC and an AAC encoder, and hands both, with an AVMediaWriter on the output path,
 * to HardwareRecorder.start, which carries the recording from there. The static block loads the
 * NatCorder native library when the class is first initialized, before any constructor runs.
 */
package api.natsuite.natcorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import api.natsuite.natcorder.internal.AVMediaWriter;
import api.natsuite.natcorder.internal.HardwareRecorder;

import java.io.IOException;

/**
 * Records H.264 video and AAC audio into an MP4 file with the device's encoders.
 */
public final class MP4Recorder extends HardwareRecorder {

    public MP4Recorder (String path, int width, int height, float frameRate, int sampleRate, int channelCount, int bitrate) throws IOException {
        final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Flexible YUV 4:2:0 lets the encoder choose planar or interleaved chroma for its input
        // images.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every three seconds.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Audio always gets 64 kbit/s; the bitrate argument sets only the video.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64_000);
        final MediaCodec videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        final MediaCodec audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        start(videoCodec, audioCodec, new AVMediaWriter(path));
    }

    static {
        System.loadLibrary("NatCorder");
    }
}
