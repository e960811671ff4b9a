/*
 * Drives the pronunciation scoring object through its inputs: the practice data JSON, a service
 * reply given directly, streamed chunks, and a WAV file. It then checks the FeedbackCode,
 * AlgoError and per-phoneme results written back into the data JSON. The recognizer answers with
 * the reply file named by a system property, or cancels when none is set, so each test sets that
 * property first, and tearDown clears it.
 */
package com.tornenia.algobox2;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {
    /**
     * Both resources are read when the class loads; a missing one fails class initialization with
     * IllegalStateException.
     */
    static final String PRACTICE = read("practice.json"), REPLY = read("reply.json");

    @After
    public void tearDown() {
        // Clearing the property matters: it leaves a later test's recognizer with no reply, so its
        // session cancels.
        System.clearProperty(SpeechRecognizer.REPLY_PROPERTY);
    }

    @Test
    public void choosesTheAlgorithmById() throws Exception {
        assertEquals("pa", algoObjFactory.createAlgoObj(1).whoAmI());
        final algoObj placeholder = algoObjFactory.createAlgoObj(3);
        assertEquals("noAlgoObj", placeholder.whoAmI());
        assertEquals(0, placeholder.setDataJSON("{\"FeedbackCode\": 0}"));
        assertEquals(0, placeholder.setDataJSON("{\"AlgoError\": 0}"));
        // The test expects setDataJSON to accept data only when both FeedbackCode and AlgoError
        // are present.
        assertEquals(1, placeholder.setDataJSON("{\"FeedbackCode\": 0, \"AlgoError\": 0}"));
        assertEquals(1, placeholder.GOPCalculator());
        assertEquals(206, new JSONObject(placeholder.getDataJSON()).getInt("FeedbackCode"));
        assertEquals(100, new JSONObject(placeholder.getDataJSON()).getInt("AlgoError"));
    }

    @Test
    public void scoresAGivenServiceResult() throws Exception {
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        assertEquals(1, pa.setDataJSON(PRACTICE));
        assertEquals(1, pa.setAlgoJSON(REPLY));
        assertEquals(1, pa.GOPCalculator());
        assertScored(pa, 100);
    }

    @Test
    public void assessesStreamedAudio() throws Exception {
        System.setProperty(SpeechRecognizer.REPLY_PROPERTY, resource("reply.json"));
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        assertEquals(1, pa.setDataJSON(PRACTICE));
        assertEquals(1, pa.Init(16000));
        assertEquals(1, pa.StartStream());
        for (int i = 0; i < 3; ++i) assertEquals(1, pa.ProcessChunk(new byte[640]));
        // The argument is the number of chunks sent; 3 matches the three calls above.
        assertEquals(1, pa.EndStream(3));
        assertScored(pa, 100);
        // a count that does not match the chunks ends the stream unscored
        assertEquals(1, pa.Init(16000));
        assertEquals(1, pa.StartStream());
        assertEquals(1, pa.ProcessChunk(new byte[640]));
        // Only one chunk was sent but 2 is claimed, so 0 is expected.
        assertEquals(0, pa.EndStream(2));
    }

    @Test
    public void assessesAWavFile() throws Exception {
        System.setProperty(SpeechRecognizer.REPLY_PROPERTY, resource("reply.json"));
        final String wav = resource("word.wav");
        // Registers the WAV path with Robolectric's extractor as a 16 kHz mono raw-audio track
        // with no sample bytes. The file must still exist, because the extractor refuses a path
        // with no file behind it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16000, 1), new byte[0]);
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        assertEquals(1, pa.setDataJSON(PRACTICE));
        assertEquals(1, pa.ProcessFromFile(wav));
        // a file run marks AlgoError 102, which scoring keeps
        assertScored(pa, 102);
        // a second run that the service cancels has no result to score
        System.clearProperty(SpeechRecognizer.REPLY_PROPERTY);
        // The return value is not checked; only the feedback code 207 left by the canceled session
        // is.
        pa.ProcessFromFile(wav);
        assertEquals(207, new JSONObject(pa.getDataJSON()).getInt("FeedbackCode"));
        // The missing path makes the extractor throw, and the test expects 0.
        assertEquals(0, pa.ProcessFromFile(wav + ".missing"));
    }

    @Test
    public void withNoServiceTheStreamEndsUnscored() {
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        pa.setDataJSON(PRACTICE);
        pa.Init(16000);
        pa.StartStream();
        pa.ProcessChunk(new byte[640]);
        // No reply property is set, so the session cancels and the stream ends with 0.
        assertEquals(0, pa.EndStream(1));
    }

    @Test
    public void rejectsIncompleteDataJson() {
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        assertEquals(0, pa.setDataJSON("not json"));
        // Renaming a key to "Other" removes it, so each required field is tested on its own; the
        // field name is the message when a case fails.
        for (String field : new String[] { "PracticeInfo", "TargetPhonemes", "ExpectedText", "TargetWord", "Result", "HighTH", "AlgoError", "TotalScore", "FeedbackCode" })
            assertEquals(field, 0, pa.setDataJSON(PRACTICE.replace("\"" + field + "\"", "\"Other\"")));
        // An incoming AlgoError of 1 or null is expected to be rejected.
        assertEquals(0, pa.setDataJSON(PRACTICE.replace("\"AlgoError\": 0", "\"AlgoError\": 1")));
        assertEquals(0, pa.setDataJSON(PRACTICE.replace("\"AlgoError\": 0", "\"AlgoError\": null")));
    }

    @Test
    public void mapsTheServiceResultToFeedbackCodes() throws Exception {
        // Each case changes one token of the working reply. For example, a recognition status of
        // NoMatch is expected to give 201, and a status of Error gives 204 with AlgoError 101.
        assertFeedback(201, 100, REPLY.replace("Success", "NoMatch"));
        assertFeedback(202, 100, REPLY.replace("Success", "InitialSilenceTimeout"));
        assertFeedback(203, 100, REPLY.replace("Success", "BabbleTimeout"));
        assertFeedback(204, 101, REPLY.replace("Success", "Error"));
        // A completeness score of 79 is expected to give 205 where 100 scores normally.
        assertFeedback(205, 100, REPLY.replace("\"CompletenessScore\": 100", "\"CompletenessScore\": 79"));
        assertFeedback(201, 100, REPLY.replace("None", "Omission"));
        // an inserted word is not scored, and with nothing scored the result is 208
        assertFeedback(208, 100, REPLY.replace("None", "Insertion"));
        // Changing the recognized word from rabbit to habit leaves no target phoneme scored, so
        // the result is 208.
        assertFeedback(208, 100, REPLY.replace("rabbit\"", "habit\""));
        // no reply at all
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        pa.setDataJSON(PRACTICE);
        // With no reply given, GOPCalculator still returns 1 but marks 207 and AlgoError 103.
        assertEquals(1, pa.GOPCalculator());
        assertEquals(207, new JSONObject(pa.getDataJSON()).getInt("FeedbackCode"));
        assertEquals(103, new JSONObject(pa.getDataJSON()).getInt("AlgoError"));
    }

    @Test
    public void mapsServiceLabelsThatDifferFromTheData() {
        final pa pa = new pa();
        assertEquals("AH", pa.bralerixPhonemeExceptions("ah"));
        assertEquals("AH", pa.bralerixPhonemeExceptions("ax"));
        assertEquals("ER", pa.bralerixPhonemeExceptions("r"));
        assertEquals("HH", pa.bralerixPhonemeExceptions("h"));
        assertEquals("", pa.bralerixPhonemeExceptions("t"));
    }

    /**
     * The reply is the assertion message, so a failure shows which altered reply caused it.
     */
    static void assertFeedback(int feedbackCode, int algoError, String reply) throws Exception {
        final algoObj pa = algoObjFactory.createAlgoObj(1);
        pa.setDataJSON(PRACTICE);
        pa.setAlgoJSON(reply);
        assertEquals(1, pa.GOPCalculator());
        final JSONObject data = new JSONObject(pa.getDataJSON());
        assertEquals(reply, feedbackCode, data.getInt("FeedbackCode"));
        assertEquals(algoError, data.getInt("AlgoError"));
    }

    /** r, ae, b and ax of "rabbit" score 90, 70, 55 and 85 against ER, AE, B and AH. */
    static void assertScored(algoObj pa, int algoError) throws Exception {
        final JSONObject data = new JSONObject(pa.getDataJSON());
        assertEquals(200, data.getInt("FeedbackCode"));
        assertEquals(algoError, data.getInt("AlgoError"));
        // TotalScore is expected to be "Bad" even though three of the four phonemes score Medium
        // or better.
        assertEquals("Bad", data.getString("TotalScore"));
        final JSONArray targets = data.getJSONArray("PracticeInfo").getJSONObject(0).getJSONArray("TargetPhonemes");
        final Object[][] expected = { {90, "Good"}, {70, "Medium"}, {55, "Bad"}, {85, "Good"} };
        for (int i = 0; i < 4; ++i) {
            final JSONArray result = targets.getJSONObject(i).getJSONArray("Result");
            assertEquals(1, result.length());
            // A delta of 0 demands the exact score.
            assertEquals(((Integer)expected[i][0]).doubleValue(), result.getJSONObject(0).getDouble("Score"), 0);
            // PhonemeNum counts from 1, in target order.
            assertEquals(i + 1, result.getJSONObject(0).getInt("PhonemeNum"));
            assertEquals(expected[i][1], result.getJSONObject(0).getString("PhonemeLabel"));
        }
    }

    static String resource(String name) {
        try {
            // Resources are looked up on the test classpath under /pa/ and turned into a
            // file-system path, so they must be plain files.
            return Paths.get(PronunciationTest.class.getResource("/pa/" + name).toURI()).toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String read(String name) {
        try {
            // The bytes are decoded with the platform's default charset.
            return new String(Files.readAllBytes(Paths.get(resource(name))));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
