/*
 * On a positive answer to its dialog, opens the learning dictionary of the language chosen in the
 * superclass, clears it, releases it and then announces that the languages were updated.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.RecognitionUserDictionary;

/**
 * Asks for confirmation, then clears the selected language's recognition learning dictionaries.
 */
public class ClearRecognitionUserDictionaryDialogPreference extends UpdateLangDialogPreference
{
  public ClearRecognitionUserDictionaryDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if(positiveResult)
    {
      // A new dictionary instance per clear, disposed before the method returns.
      RecognitionUserDictionary dict = RecognitionUserDictionary.create(getSelectedLanguage(), getContext());
      dict.clear();
      dict.dispose();
      notifyLanguagesUpdated();
    }
  }
}
