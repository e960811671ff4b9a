package com.tornenia.algobox2;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a cloud pronunciation-assessment recognizer behind algoObj; setDataJSON must run before
 * Init or ProcessFromFile, since those read ExpectedText and the recognizer result is scored
 * against TargetWord and the phoneme thresholds.
 */
public class pa implements algoObj {

    String algoJSON = "";
    JSONObject algoJSONObj;
    JSONObject dataJSONObj;

    String ExpectedText;
    String TargetWord;

    // Key = phoneme, value = an array list containing the json for each instance of the phoneme in the actual.
    HashMap<String, ArrayList<JSONObject>> targetPhonemesMap = new HashMap<String, ArrayList<JSONObject>>();

    /**
     * Keyed by the phoneme label exactly as given in the data JSON, while setAlgoJSON looks labels
     * up in upper case, so data labels are expected to be upper case.
     */
    HashMap<String, Double> HighTHMap = new HashMap<String, Double>();
    HashMap<String, Double> LowTHMap = new HashMap<String, Double>();

    ArrayList<paWordResult> paWordResArr = new ArrayList<paWordResult>();
    String recStatus;
    Double completenessScore;

    // Replace below with your own subscription key
    String region = "eastus";
    /**
     * A push stream and recognizer are built per Init or file run and closed at the end of
     * EndStream or continuousRecognitionWithPushStream.
     */
    private String subscriptionKey="YOUR_SUBSCRIPTION_KEY";

    PushAudioInputStream stream;
    AudioConfig audioConfig;
    SpeechConfig speechConfig;
    SpeechRecognizer speechRecognizer;
    PronunciationAssessmentConfig pronunciationAssessmentConfig;

    int languageID;
    int chunk_num = 0;

    // Enables the program to wait until session is stopped before returning the result
    final String[] JSON = {""};
    /**
     * Set by the recognized, canceled or sessionStopped callbacks; EndStream and the file path
     * busy-wait on it before stopping recognition.
     */
    AtomicBoolean stoppedProcessing = new AtomicBoolean(false);

    /**
     * Parses the recognizer's JSON and keeps only words equal to TargetWord, recording each
     * matching phoneme's accuracy score; returns 0 if any expected field is missing, 1 otherwise.
     */
    @Override
    public int setAlgoJSON(String jsonStr) {
        algoJSON = jsonStr;

        // Clearing old results first keeps repeated calls from mixing scores of earlier runs; the
        // per-phoneme lists are emptied but their keys stay.
        paWordResArr.clear();

        for (Map.Entry<String, ArrayList<JSONObject>> targetPhonemeMapEntry : targetPhonemesMap.entrySet()) {
            targetPhonemeMapEntry.getValue().clear();
        }

        try {
            algoJSONObj = new JSONObject(jsonStr);

            recStatus = algoJSONObj.getString("RecognitionStatus");
            // Only the first NBest hypothesis is scored; an empty NBest array throws and yields 0.
            JSONObject nBestObj = algoJSONObj.getJSONArray("NBest").getJSONObject(0);

            completenessScore = nBestObj.getJSONObject("PronunciationAssessment").getDouble("CompletenessScore");

            JSONArray wordsArr = nBestObj.getJSONArray("Words");

            // Iterate over the Words array
            for (int i = 0; i < wordsArr.length(); ++i) {
                JSONObject tempWordObj = wordsArr.getJSONObject(i);

                String tempTargetWord = tempWordObj.getString("Word");

                // TargetWord was lowercased in setDataJSON, so this match assumes the service
                // returns words in lower case.
                if (!tempTargetWord.equals(TargetWord)) {
                    continue;
                }

                paWordResult tempPaWordRes = new paWordResult();

                tempPaWordRes.word = tempTargetWord;
                tempPaWordRes.errorType = tempWordObj.getJSONObject("PronunciationAssessment").getString("ErrorType");

                JSONArray phonemesArr = tempWordObj.getJSONArray("Phonemes");

                for (int j = 0; j < phonemesArr.length(); j++) {
                    JSONObject tempPhonemeObj = phonemesArr.getJSONObject(j);
                    String tempFetchedJSONPhonemeLabel = tempPhonemeObj.getString("Phoneme");

                    JSONObject tempPhonemeAssessmentObj = tempPhonemeObj.getJSONObject("PronunciationAssessment");

                    // The hierarchy of precedence is first based on word, then phoneme.  I.E. However many times
                    // there are the phoneme x string in the targetPhonemesMap for the current word, will be
                    // however many times it will show up in the inorder sequence of the fetched phonemes.
                    if (targetPhonemesMap.containsKey(tempFetchedJSONPhonemeLabel.toUpperCase())) {
                        tempPaWordRes.phonemeScoreArr.add(new keyValuePair(tempFetchedJSONPhonemeLabel.
                                toUpperCase(), tempPhonemeAssessmentObj.getDouble("AccuracyScore")));
                    } else if (targetPhonemesMap.containsKey(bralerixPhonemeExceptions(tempFetchedJSONPhonemeLabel))) {
                        tempPaWordRes.phonemeScoreArr.add(new keyValuePair(bralerixPhonemeExceptions(
                                tempFetchedJSONPhonemeLabel), tempPhonemeAssessmentObj.getDouble("AccuracyScore")));
                    }
                }

                paWordResArr.add(tempPaWordRes);
            }

        } catch (JSONException e) {
            return 0;
        }

        return 1;
    }

    /**
     * Maps a few service phoneme labels to the data JSON's labels; an empty string means no
     * mapping, which no target key is expected to match.
     */
    String bralerixPhonemeExceptions(String azurePhonemeStr) {
        switch (azurePhonemeStr) {
            case "ah":
            case "ax":
                return "AH";

            case "r":
                return "ER";

            case "h":
                return "HH";

            default:
                return "";
        }
    }

    @Override
    public String getAlgoJSON() {
        Log.e("@@@", "In getAlgoJSON()");
        if (algoJSONObj == null) {
            return "";
        } else {
            return algoJSONObj.toString();
        }
    }

    @Override
    public int setDataJSON(String jsonStr) {
        Log.e("@@@", "In setDataJSON()");
        try {
            dataJSONObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e("@@@", "Failed to set dataJSON");
            return 0;
        }

        // Tests for existence of required fields.
        JSONArray practiceInfo;
        JSONArray targetPhonemes;
        JSONObject practiceInfoObj;

        try {
            practiceInfo = dataJSONObj.getJSONArray("PracticeInfo");
        } catch (JSONException e) {
            Log.e("@@@", "The DataJSON is missing required field: PracticeInfo");
            return 0;
        }

        try {
            practiceInfoObj = practiceInfo.getJSONObject(0);
            targetPhonemes = practiceInfoObj.getJSONArray("TargetPhonemes");
        } catch (JSONException e) {
            Log.e("@@@", "The DataJSON is missing required field: TargetPhonemes, or it may be in the" +
                    " wrong location in the hierarchy");
            return 0;
        }

        try {
            ExpectedText = practiceInfoObj.getString("ExpectedText");
        } catch (JSONException e) {
            Log.e("@@@", "The DataJSON is missing required field: ExpectedText");
            return 0;
        }

        try {
            // Lowercased so it compares with the recognizer's word text in setAlgoJSON.
            TargetWord = practiceInfoObj.getString("TargetWord").toLowerCase();
        } catch (JSONException e) {
            Log.e("@@@", "The DataJSON is missing required field: TargetWord");
            return 0;
        }

        // HighTHMap and LowTHMap are not cleared, so thresholds of phonemes from an earlier data
        // JSON remain but are unreachable once their key leaves targetPhonemesMap.
        targetPhonemesMap.clear();

        // Iterate over the target phonemes array, populating several dictionaries.
        try {
                for (int i = 0; i < targetPhonemes.length(); ++i) {
                JSONObject curTargetPhonemeObj = targetPhonemes.getJSONObject(i);

                String curPhonemeLabel = curTargetPhonemeObj.getString("Phoneme");

                double curHighTH = curTargetPhonemeObj.getDouble("HighTH");
                double curLowTH = curTargetPhonemeObj.getDouble("LowTH");

                // Do a test of the result field.  This is required.
                if (!(curTargetPhonemeObj.has("Result"))) {
                    Log.e("@@@", "Data JSON TargetPhonemes array is missing the field \"Result\" " +
                            "for phoneme " + curPhonemeLabel);
                    return 0;
                }

                // Populate the dictionaries
                HighTHMap.put(curPhonemeLabel, curHighTH);
                LowTHMap.put(curPhonemeLabel, curLowTH);
                // A duplicate phoneme label overwrites the earlier thresholds and list, so the
                // last entry wins.
                targetPhonemesMap.put(curPhonemeLabel, new ArrayList<>());
            }
        } catch (JSONException e) {
            Log.e("@@@", "setDataJSON() - the TargetPhonemes array is missing required fields");
            return 0;
        }

        // AlgoError must be present and set to 0.
        if (dataJSONObj.has("AlgoError") && !dataJSONObj.isNull("AlgoError")) {
            try {
                if (dataJSONObj.getInt("AlgoError") != 0) {
                    Log.e("@@@", "Data JSON \"AlgoError\" field should be set to 0");
                    return 0;
                }
            } catch (JSONException e) {
                Log.e("@@@", "Failed to setDataJSON()- check AlgoError field");
                return 0;
            }
        } else {
            Log.e("@@@", "Data JSON is missing the field: AlgoError,or it is set to null");
            return 0;
        }

        if (!(dataJSONObj.has("TotalScore"))) {
            Log.e("@@@", "Data JSON is missing the field: TotalScore");
            return 0;
        }

        if (!(dataJSONObj.has("FeedbackCode"))) {
            Log.e("@@@", "Data JSON is missing the field: FeedbackCode");
            return 0;
        }

        // Display the baked data file.
        Log.e("@@@", "setDataJSON()- TargetWord was set to " + TargetWord
                + " , ExpectedText was set to " + ExpectedText + ", and the TargetPhonemes are " +
                targetPhonemesMap.keySet());

        return 1;
    }

    @Override
    public String getDataJSON() {
        Log.e("@@@", "In getDataJSON()");
        if (dataJSONObj == null) {
            return "";
        } else {
            return dataJSONObj.toString();
        }
    }

    /**
     * Writes FeedbackCode, AlgoError, TotalScore and per-phoneme Result arrays into dataJSONObj;
     * returns 0 only on a JSON failure, and 1 also for the early-exit feedback cases.
     */
    @Override
    public int GOPCalculator() {

        try {

            // An empty algoJSON means no recognizer result was ever stored, so feedback 207 with
            // error 103 is reported instead of scoring.
            if(algoJSON.equals("")) {
                dataJSONObj.put("FeedbackCode", 207);
                dataJSONObj.put("AlgoError", 103);
                return 1;
            }

            if (dataJSONObj.getInt("AlgoError") == 0) {
                dataJSONObj.put("AlgoError", 100);
            }

            // Map the recognition status to a code.
            int recStatusCode;
            // Any status not listed here, including Success, falls to -1 and is scored.
            switch (recStatus) {
                case "NoMatch":
                    recStatusCode = 0;
                    break;
                case "InitialSilenceTimeout":
                    recStatusCode = 1;
                    break;
                case "BabbleTimeout":
                    recStatusCode = 2;
                    break;
                case "Error":
                    recStatusCode = 3;
                    break;
                default:
                    recStatusCode = -1;
                    break;
            }

            switch (recStatusCode) {
                case 0:
                    dataJSONObj.put("FeedbackCode", 201);
                    break;

                case 1:
                    dataJSONObj.put("FeedbackCode", 202);
                    break;

                case 2:
                    dataJSONObj.put("FeedbackCode", 203);
                    break;

                case 3:
                    if (dataJSONObj.getInt("AlgoError") == 100) {
                        dataJSONObj.put("AlgoError", 101);
                    }

                    dataJSONObj.put("FeedbackCode", 204);
                    break;

                case -1:
                    // Completeness below 80 is reported as feedback 205 without per-phoneme
                    // scoring.
                    if (completenessScore < 80) {
                        dataJSONObj.put("FeedbackCode", 205);
                    } else {
                        int totalPhonemeNum = 0;
                        totalScoreValue fetchedJsonTotalScoreValue = totalScoreValue.Good;

                        for (paWordResult tempPaWordRes : paWordResArr) {
                            if (tempPaWordRes.errorType.equals("Insertion")) {
                                // Inserted words are skipped.
                                continue;
                            } else if (tempPaWordRes.errorType.equals("Omission")) {
                                // Save time - no need to iterate over the array of phonemes.
                                dataJSONObj.put("FeedbackCode", 201);
                                return 1;
                            } else {
                                // "None" mispronunciation or "Mispronunciation" error type (
                                // which I'm not sure how could come back if the fetched word
                                // is the target word, but whatever)

                                for (keyValuePair phonemeScoreKeyValue : tempPaWordRes.phonemeScoreArr) {
                                    totalScoreValue tempJSONObjTotalScoreValue;
                                    JSONObject tempJSONObj = new JSONObject();

                                    tempJSONObj.put("Score", phonemeScoreKeyValue.value);
                                    // PhonemeNum counts across all scored occurrences of the word,
                                    // starting at 1.
                                    tempJSONObj.put("PhonemeNum", ++totalPhonemeNum);

                                    // Compare the returned value with the target values
                                    if (phonemeScoreKeyValue.value >= HighTHMap.get(phonemeScoreKeyValue.key)) {
                                        tempJSONObjTotalScoreValue = totalScoreValue.Good;
                                    } else {
                                        if (phonemeScoreKeyValue.value < LowTHMap.get(phonemeScoreKeyValue.key)) {
                                            tempJSONObjTotalScoreValue = totalScoreValue.Bad;
                                        } else {
                                            tempJSONObjTotalScoreValue = totalScoreValue.Medium;
                                        }
                                    }

                                    tempJSONObj.put("PhonemeLabel", tempJSONObjTotalScoreValue.toString());

                                    // The total is the worst label seen so far, starting from
                                    // Good.
                                    fetchedJsonTotalScoreValue = totalScoreCalculator(fetchedJsonTotalScoreValue,
                                                                    tempJSONObjTotalScoreValue);

                                    // Add the generated JSON to the correct arraylist for the
                                    // target phoneme.
                                    ArrayList<JSONObject> tempJSONObjs = targetPhonemesMap.get(
                                            phonemeScoreKeyValue.key);
                                    tempJSONObjs.add(tempJSONObj);

                                    // Redundant for the map, since the list was already modified
                                    // in place, but harmless.
                                    targetPhonemesMap.replace(phonemeScoreKeyValue.key, tempJSONObjs);
                                }

                                // Note, that if this point in the code is reached, it means that the
                                // error type was success.
                                dataJSONObj.put("FeedbackCode", 200);
                            }
                        } // End of iterating through the paWordResArr

                        // Reached when the target word was absent or none of its phonemes matched
                        // a target, so there is nothing to grade.
                        if (totalPhonemeNum == 0) {
                            // Edge case 1 means techinically "good", but no way to evaluate what
                            // phonemes they had mispronounced, so this text feedback to the end user.
                            dataJSONObj.put("FeedbackCode", 208);
                            return 1;
                        }

                        // Update the array of objects to have the same size of the ones in the
                        // targetPhonemesMap.
                        JSONArray tempTargetPhonemesArr = dataJSONObj.getJSONArray("PracticeInfo")
                                .getJSONObject(0).getJSONArray("TargetPhonemes");

                        // Iterating over the target phonemes array to fill it with the respective
                        // array lists.
                        for (int i = 0; i < tempTargetPhonemesArr.length(); ++i) {
                            JSONObject tempTargetPhonemeObj = tempTargetPhonemesArr.getJSONObject(i);

                            // Overwrites each target's Result with all scored occurrences of that
                            // phoneme, in the order they were met.
                            tempTargetPhonemeObj.put("Result", new JSONArray(targetPhonemesMap.get(
                                    tempTargetPhonemeObj.getString("Phoneme"))));
                        }

                        dataJSONObj.put("TotalScore", fetchedJsonTotalScoreValue.toString());
                    } // End of else that makes sure the completeness score is >= 80


                    break;
            }
        } catch (JSONException e) {
            Log.e("@@@", "GOPCalculator() failed to successfully update the data JSON");
            return 0;
        }

        return 1;
    }

    totalScoreValue totalScoreCalculator (totalScoreValue fetchedJsonTotalScoreValue,
                                          totalScoreValue tempJSONObjTotalScoreValue) {

        if (tempJSONObjTotalScoreValue.compareTo(fetchedJsonTotalScoreValue) < 0) {
            return tempJSONObjTotalScoreValue;
        }

        return fetchedJsonTotalScoreValue;
    }

    /**
     * Prepares a streaming session for 16-bit mono PCM at sample rate fs; StartStream,
     * ProcessChunk and EndStream must follow in that order.
     */
    @Override
    public int Init(int fs) {
        Log.e("@@@", "In Init()- sample rate is " + fs);
        chunk_num = 0;

        // Create PushStream with the specified sample rate and mono recording channel.
        stream = AudioInputStream.createPushStream(AudioStreamFormat.getWaveFormatPCM(fs,
                (short) 16, (short) 1));
        audioConfig = AudioConfig.fromStreamInput(stream);

        speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);

        speechRecognizer = new SpeechRecognizer(speechConfig, audioConfig);

        pronunciationAssessmentConfig = new PronunciationAssessmentConfig(ExpectedText,
                PronunciationAssessmentGradingSystem.HundredMark, PronunciationAssessmentGranularity.Phoneme,
                true);
        pronunciationAssessmentConfig.applyTo(speechRecognizer);

        JSON[0] = "";
        stoppedProcessing.set(false);

        // Subscribe to speech recognition events.
        {
            speechRecognizer.recognized.addEventListener((s, e) -> {
                // Activate when the recognition is completed.  It should always at the end have a result
                // for no matter what the status is.  Return that result back in the JSON.

                JSON[0] = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);

                Log.e("@@@", JSON[0]);

                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });

            speechRecognizer.canceled.addEventListener((s, e) -> {
                Log.e("@@@", "CANCELED: Reason=" + e.getReason());

                if (e.getReason() == CancellationReason.Error) {
                    Log.e("@@@", "CANCELED: ErrorCode=" + e.getErrorCode());
                    Log.e("@@@", "CANCELED: ErrorDetails=" + e.getErrorDetails());
                }

                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });

            speechRecognizer.sessionStopped.addEventListener((s, e) -> {
                Log.e("@@@", "Session stopped event.");
                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });
        }

        return 1;
    }

    @Override
    public int StartStream() {
        // Start speech recognition.
        try {
            speechRecognizer.startContinuousRecognitionAsync().get();
        } catch (Exception e) {
            Log.e("@@@", "Failed to start recognition");
            return 0;
        }

        return 1;
    }

    @Override
    public int ProcessChunk(byte[] chunk) {
        // Once the service has stopped or cancelled, the stream is closed here and further chunks
        // are refused with 0.
        if (stoppedProcessing.get() == true) {
            Log.e("@@@", "The session was cancelled/stopped");
            EndStream(chunk_num);
            return 0;
        } else {
            stream.write(chunk);
            chunk_num++;
            return 1;
        }
    }

    @Override
    public int EndStream(int sumOfChunks) {
        Log.e("@@@", "In EndStream()");

        stream.close();

        // A count mismatch aborts the session without scoring.
        if (sumOfChunks != chunk_num) {

            Log.e("@@@", "EndStream()- sumOfChunks (total number of audio chunks as passed in) not " +
                    "equal to internal chunk counter");
            Log.e("@@@", "EndStream()- sumOfChunks: " + sumOfChunks);
            Log.e("@@@", "EndStream()- aar internal chunk counter: " + chunk_num);

            try {
                speechRecognizer.stopContinuousRecognitionAsync().get();
            } catch (Exception e) {
                Log.e("@@@", "Failed to stop recognition");
                return 0;
            }

            speechConfig.close();
            audioConfig.close();
            pronunciationAssessmentConfig.close();
            speechRecognizer.close();

            return 0;
        }

        // Waits for the first terminal event; the first recognized result ends the wait, so later
        // utterances may be missed.
        while (stoppedProcessing.get() == false) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {

            }
        }

        try {
            speechRecognizer.stopContinuousRecognitionAsync().get();
        } catch (Exception e) {
            Log.e("@@@", "Failed to stop recognition");
            return 0;
        }

        speechConfig.close();
        audioConfig.close();
        pronunciationAssessmentConfig.close();
        speechRecognizer.close();

        if (JSON[0].equals("")) {
            Log.e("@@@", "EndStream()- empty result from PA");
            return 0;
        }

        setAlgoJSON(JSON[0]);

        // It isn't required to set the algo error code in the data JSON as the method does it.
        if (GOPCalculator() == 0) {
            return 2;
        }

        return 1;
    }

    @Override
    public int ProcessFromFile(String fileName) {

        Log.e("@@@", "In ProcessFromFile()");

        // Set the AlgoError code to a value that gets over written.
        try {
            // Marks the data JSON so GOPCalculator does not reset AlgoError to 100 when it finds a
            // nonzero value.
            dataJSONObj.put("AlgoError", 102);
        } catch (JSONException ignore) {

        }

        // A run that fails before a result leaves nothing of an earlier run to be scored again.
        algoJSON = "";

        int status = continuousRecognitionWithPushStream(fileName);

        // See if GOPCalculator() was successful or not.
        if (GOPCalculator() == 0) {
            return 2;
        } else {
            return status;
        }

    }

    /**
     * Streams a WAV file through the recognizer; the sample rate is read from its first track, and
     * the header bytes are pushed along with the audio.
     */
    private int continuousRecognitionWithPushStream(String wavFilePath) {
        Log.e("@@@", "Recording file path " + wavFilePath);

        // Get sampling rate of the wav file so it can be fed into the pushstream
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(wavFilePath);
        } catch (IOException e) {
            Log.e("@@@", "ProcessFromFile()- unable to get sampling rate from wav file");
            extractor.release();
            return 0;
        }

        MediaFormat format = extractor.getTrackFormat(0);
        int samplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        extractor.release();
        Log.e("@@@", "ProcessFromFile()- sampling rate of the wav file is " + samplingRate);

        // create pushstream with the proper format
        PushAudioInputStream stream = AudioInputStream.createPushStream(
                AudioStreamFormat.getWaveFormatPCM(samplingRate,
                        (short) 16,
                        (short) 1));

        audioConfig = AudioConfig.fromStreamInput(stream);

        speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);

        InputStream audioInputStream;

        try {
            audioInputStream = new FileInputStream(wavFilePath);
        } catch (FileNotFoundException e) {
            Log.e("@@@", "File does not exist, is not  a regular file, or cannot be opened");
            return 0;
        }

        speechRecognizer = new SpeechRecognizer(speechConfig, audioConfig);

        pronunciationAssessmentConfig = new PronunciationAssessmentConfig(ExpectedText,
                PronunciationAssessmentGradingSystem.HundredMark, PronunciationAssessmentGranularity.Phoneme,
                true);
        pronunciationAssessmentConfig.applyTo(speechRecognizer);

        JSON[0] = "";
        stoppedProcessing.set(false);

        // Subscribe to speech recognition events.
        {
            speechRecognizer.recognized.addEventListener((s, e) -> {
                // Activate when the recognition is completed.  It should always at the end have a result
                // for no matter what the status is.  Return that result back in the JSON.

                JSON[0] = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);

                Log.e("@@@", JSON[0]);

                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });

            speechRecognizer.canceled.addEventListener((s, e) -> {
                Log.e("@@@", "CANCELED: Reason=" + e.getReason());

                if (e.getReason() == CancellationReason.Error) {
                    Log.e("@@@", "CANCELED: ErrorCode=" + e.getErrorCode());
                    Log.e("@@@", "CANCELED: ErrorDetails=" + e.getErrorDetails());
                }

                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });

            speechRecognizer.sessionStopped.addEventListener((s, e) -> {
                Log.e("@@@", "Session stopped event.");
                // Enables the program to move onto the next step.
                stoppedProcessing.set(true);
            });
        }

        // Start speech recognition.
        try {
            speechRecognizer.startContinuousRecognitionAsync().get();
        } catch (Exception e) {
            Log.e("@@@", "Failed to start speech recognition");
            return 0;
        }

        byte[] readBuffer = new byte[4096];

        try {
            while (true) {
                int bytesRead = audioInputStream.read(readBuffer);

                if (bytesRead == -1) {
                    break;
                }

                // The last read is usually partial, so only the filled bytes are pushed.
                if (bytesRead < readBuffer.length) {
                    byte[] smallerReadBuffer = Arrays.copyOfRange(readBuffer, 0, bytesRead);
                    stream.write(smallerReadBuffer);
                } else {
                    stream.write(readBuffer);
                }
            }

            stream.close();
            audioInputStream.close(); // audioInputStream is of type FileInputStream

            // Enables the Azure PA to finish so that the results JSON can be acquired.
            while (stoppedProcessing.get() == false) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {

                }
            }

            speechRecognizer.stopContinuousRecognitionAsync().get();
        } catch (Exception e) {
            Log.e("@@@", "Failure in processing the wav file");
            return 0;
        }

        // Runs even if no result arrived, in which case the empty JSON[0] is parsed.
        setAlgoJSON(JSON[0]);

        speechConfig.close();
        audioConfig.close();
        pronunciationAssessmentConfig.close();
        speechRecognizer.close();

        return 1;
    }



    @Override
    public String whoAmI() {
        return "pa";
    }
}
