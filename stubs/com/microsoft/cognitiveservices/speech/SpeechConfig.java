// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

/**
 * The subscription a recognizer would use to reach the service.
 */
public final class SpeechConfig {
    private SpeechConfig() { }

    /** No service is reached, so the key and region go nowhere. */
    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    public void close() { }
}
