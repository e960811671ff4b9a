// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Recognizes the audio of an AudioConfig continuously. A session reads the stream to its end on
 * its own thread, then answers as the service would: the service's reply JSON, read from the file
 * that the system property {@value #REPLY_PROPERTY} names, comes with {@code recognized}; with no
 * such file the session is {@code canceled}, because no service is reachable. Every session ends
 * with {@code sessionStopped}.
 */
public final class SpeechRecognizer {
    public static final String REPLY_PROPERTY = "speech.standin.reply";

    public final Events recognized = new Events(), canceled = new Events(), sessionStopped = new Events();
    private final AudioConfig audioConfig;
    private Thread session;

    /**
     * speechConfig is ignored, whereas the SDK's recognizer takes its subscription from it.
     */
    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public Future<Void> startContinuousRecognitionAsync() {
        session = new Thread(this::runSession, "Speech stand-in session");
        session.start();
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        final Thread session = this.session;
        return CompletableFuture.runAsync(() -> {
            if (session == null) return;
            audioConfig.stream().close();
            try { session.join(); } catch (InterruptedException ignored) { }
        });
    }

    public void close() { }

    private void runSession() {
        audioConfig.stream().readToEnd();
        final String replyFile = System.getProperty(REPLY_PROPERTY);
        String reply = null;
        if (replyFile != null && Files.isRegularFile(Paths.get(replyFile))) {
            try {
                reply = new String(Files.readAllBytes(Paths.get(replyFile)), StandardCharsets.UTF_8);
            } catch (IOException ignored) { }
        }
        if (reply != null) {
            // Recognized fires once per session with the whole reply, whereas the SDK fires it per
            // recognized phrase.
            recognized.fire(new EventArgs(reply, null, null));
        } else {
            canceled.fire(new EventArgs(null, CancellationReason.Error, "ConnectionFailure"));
        }
        sessionStopped.fire(new EventArgs(null, null, null));
    }

    public interface EventHandler {
        void onEvent(Object sender, EventArgs e);
    }

    public final class Events {
        private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

        public void addEventListener(EventHandler handler) {
            handlers.add(handler);
        }

        void fire(EventArgs e) {
            for (EventHandler handler : handlers) handler.onEvent(SpeechRecognizer.this, e);
        }
    }

    /**
     * The arguments of the recognized, canceled and sessionStopped events.
     */
    public static final class EventArgs {
        private final Result result;
        private final CancellationReason reason;
        private final String errorCode;

        EventArgs(String reply, CancellationReason reason, String errorCode) {
            this.result = new Result(reply);
            this.reason = reason;
            this.errorCode = errorCode;
        }

        public Result getResult() { return result; }

        public CancellationReason getReason() { return reason; }

        /**
         * This is a String here; the SDK's canceled event gives a CancellationErrorCode.
         */
        public String getErrorCode() { return errorCode; }

        public String getErrorDetails() {
            return errorCode == null ? null : "No speech service is reachable from this machine";
        }
    }

    public static final class Result {
        private final Properties properties = new Properties();

        Result(String reply) {
            if (reply != null) properties.values.put(PropertyId.SpeechServiceResponse_JsonResult, reply);
        }

        public Properties getProperties() { return properties; }
    }

    public static final class Properties {
        final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

        public String getProperty(PropertyId id) {
            return values.getOrDefault(id, "");
        }
    }
}
