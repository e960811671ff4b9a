/*
 * Holds a string key with a double value in package-visible, mutable fields.
 */
package com.tornenia.algobox2;

class keyValuePair {
    String key;
    double value;

    keyValuePair(String k, double v){
        key = k;
        value = v;
    }
}
