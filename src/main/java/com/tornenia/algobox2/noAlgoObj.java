/*
 * Placeholder algorithm whose processing methods do nothing and return 0. It does keep a data
 * JSON: setDataJSON parses and checks it, GOPCalculator writes fixed results into the parsed
 * object, and getDataJSON serializes that object.
 */
package com.tornenia.algobox2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class noAlgoObj implements algoObj {
    String dataJSON;
    JSONObject dataJSONObj;

    public noAlgoObj(){
        dataJSON = "";
    }

    @Override
    public int Init(int AudioSampleRate) {
        return 0;
    }

    @Override
    public String whoAmI() {
        return "noAlgoObj";
    }

    @Override
    public int StartStream() {
        return 0;
    }

    @Override
    public int EndStream(int sumOfChunks) {
        return 0;
    }

    @Override
    public int ProcessChunk(byte[] linearAudioSamples) {
        return 0;
    }

    @Override
    public int ProcessFromFile(String audioFilename) {
        return 0;
    }

    @Override
    public int setDataJSON(String newDataJSON) {
        // The raw string is stored even when parsing fails.
        dataJSON = newDataJSON;

        try{
            // Reassigned only when parsing succeeds; on a JSONException the previous parsed object
            // stays in place.
            dataJSONObj = new JSONObject(dataJSON);

            // Returns 1 only when both FeedbackCode and AlgoError are present; a parsed object
            // missing either one is still kept but returns 0.
            if (dataJSONObj.has("FeedbackCode") == false) {
                Log.e("@@@","Data JSON is missing the field: FeedbackCode");
                return 0;
            }

            else if (dataJSONObj.has("AlgoError") == false){
                Log.e("@@@","Data JSON is missing the field: AlgoError");
                return 0;
            }

            return 1;
        }
        catch (JSONException ex){
            Log.e("@@@","Failed to set dataJSON");
            return 0;
        }
    }

    @Override
    public String getDataJSON() {
        // Returns the parsed object's serialization, not the raw stored string, and an empty
        // string if nothing has parsed yet.
        if (dataJSONObj != null) {
            return dataJSONObj.toString();
        }
        return "";
    }

    @Override
    public int GOPCalculator() {
        // Overwrites both fields on the parsed object, so a later getDataJSON shows 206 and 100; a
        // JSONException returns 2 instead of 1.
        try {
            dataJSONObj.put("FeedbackCode", 206); //hard-coded feedback code for testing
            dataJSONObj.put("AlgoError", 100);
            return 1;
        }
        catch (JSONException e){
            return 2;
        }
    }

    @Override
    public int setAlgoJSON(String newAlgoJSON) {
        return 0;
    }

    @Override
    public String getAlgoJSON() {
        return "";
    }
}
