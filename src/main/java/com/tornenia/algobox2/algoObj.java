/*
 * Contract for an audio algorithm: setup, stream and chunk or file processing, a calculation step,
 * and JSON accessors, mostly returning int status codes.
 */
package com.tornenia.algobox2;

interface algoObj {
    int Init(int AudioSampleRate);
    String whoAmI();
    int StartStream();
    int EndStream(int sumOfChunks);
    int ProcessChunk(byte[] linearAudioSamples);
    int ProcessFromFile(String audioFilename);
    int GOPCalculator();
    int setDataJSON(String DataJSON);
    String getDataJSON();
    int setAlgoJSON(String AlgoJSON);
    String getAlgoJSON();
}
