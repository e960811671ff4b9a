// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech;

/**
 * Only Phoneme is defined; the SDK also has Word and FullText.
 */
public enum PronunciationAssessmentGranularity { Phoneme }
