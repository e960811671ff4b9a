// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

/**
 * What a recognizer is asked to assess: the reference text, scored phoneme by phoneme.
 */
public final class PronunciationAssessmentConfig {
    /**
     * All arguments are ignored, unlike the SDK's.
     */
    public PronunciationAssessmentConfig(String referenceText, PronunciationAssessmentGradingSystem gradingSystem,
                                         PronunciationAssessmentGranularity granularity, boolean enableMiscue) {
    }

    /** The stand-in's reply already holds the assessment, so nothing is sent. */
    public void applyTo(SpeechRecognizer recognizer) { }

    public void close() { }
}
