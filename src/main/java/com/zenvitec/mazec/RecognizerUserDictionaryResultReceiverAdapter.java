/*
 * Empty implementation of the receiver, so an anonymous subclass passed to addResultReceiver
 * overrides getLearnCharNumberResult only when it needs the counts.
 */
package com.zenvitec.mazec;

/**
 * RecognitionUserDictionary.ResultReceiver whose callbacks do nothing; override the ones needed.
 */
public class RecognizerUserDictionaryResultReceiverAdapter implements RecognitionUserDictionary.ResultReceiver {
    @Override
    public void getLearnCharNumberResult(RecognitionUserDictionary sender,
            int implicitCountInDictionary, int implicitCountInCreaterMaximum,
            int explicitCountInDictionary, int explicitCountInCreaterMaximum) {
    }
}
