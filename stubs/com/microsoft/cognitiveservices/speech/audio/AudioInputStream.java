// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * Audio that a recognizer reads.
 */
public abstract class AudioInputStream {
    public static PushAudioInputStream createPushStream(AudioStreamFormat format) {
        // Format ignored here, unlike the SDK.
        return new PushAudioInputStream();
    }

    /**
     * Reads until the stream is closed and everything written has been read.
     */
    public abstract void readToEnd();

    public abstract void close();
}
