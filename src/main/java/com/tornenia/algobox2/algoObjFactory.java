/*
 * Maps an algorithm ID to a new algoObj instance; only ID 1 is recognized, and every other ID
 * falls back to noAlgoObj.
 */
package com.tornenia.algobox2;

public class algoObjFactory {

    public static algoObj createAlgoObj(int curAlgoID){
        algoObj algo;
        switch (curAlgoID){
            case 1 :
                algo = new pa();
                break;

            default:
                algo = new noAlgoObj();
                break;
        }
        return algo;
    }

    public static algoObj resetAlgoObj(int curAlgoID){
        // Resetting just builds a fresh instance, so the previous object's state is not carried
        // over.
        return createAlgoObj(curAlgoID);
    }
    public static int returnFive(int someNum){
        return 5;
    }
}
