// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.ByteArrayOutputStream;

/**
 * Audio that the caller writes; what is written is kept until the stream is closed.
 */
public final class PushAudioInputStream extends AudioInputStream {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private boolean closed;

    PushAudioInputStream() { }

    public synchronized void write(byte[] data) {
        if (closed) return;
        // Only buffered here; the SDK feeds them to recognition.
        audio.write(data, 0, data.length);
        notifyAll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized void readToEnd() {
        while (!closed) {
            try { wait(); } catch (InterruptedException ex) { break; }
        }
    }
}
