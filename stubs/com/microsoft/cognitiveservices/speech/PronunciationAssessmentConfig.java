// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

/**
 * What a recognizer is asked to assess: the reference text, scored phoneme by phoneme.
 */
public final class PronunciationAssessmentConfig {
    final String referenceText;
    final PronunciationAssessmentGradingSystem gradingSystem;
    final PronunciationAssessmentGranularity granularity;
    final boolean enableMiscue;

    public PronunciationAssessmentConfig(String referenceText, PronunciationAssessmentGradingSystem gradingSystem,
                                         PronunciationAssessmentGranularity granularity, boolean enableMiscue) {
        this.referenceText = referenceText;
        this.gradingSystem = gradingSystem;
        this.granularity = granularity;
        this.enableMiscue = enableMiscue;
    }

    public void applyTo(SpeechRecognizer recognizer) {
        recognizer.assessment = this;
    }

    public void close() { }
}
