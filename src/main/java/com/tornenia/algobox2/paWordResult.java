package com.tornenia.algobox2;

import java.util.ArrayList;

// Class for holding the result for the target word for a single
// run of the Pronunciation assessment algo.
class paWordResult {
    String word;
    String errorType;

    ArrayList<keyValuePair> phonemeScoreArr = new ArrayList<keyValuePair>();
}
