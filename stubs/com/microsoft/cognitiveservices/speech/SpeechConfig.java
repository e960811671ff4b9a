// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

/**
 * The subscription a recognizer would use to reach the service.
 */
public final class SpeechConfig {
    final String subscriptionKey, region;

    private SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(subscriptionKey, region);
    }

    public void close() { }
}
