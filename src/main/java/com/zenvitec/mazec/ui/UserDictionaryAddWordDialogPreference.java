/*
 * Builds a dialog of two single-line fields, reading above word, and on OK adds the pair to the
 * user dictionary of the language selected in the preferences. A converter is created for that
 * language for this one addition and destroyed right after. Listeners are told only when the word
 * was actually added.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertEngine;

/**
 * A dialog with a reading and a word; OK adds the pair to the selected language's user dictionary.
 * An empty field adds nothing.
 */
public class UserDictionaryAddWordDialogPreference extends UpdateLangDialogPreference
{
  private EditText mReadingEdit;
  private EditText mWordEdit;
  
  public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected View onCreateDialogView()
  {
    Context ctx = getContext();
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    mReadingEdit = new EditText(ctx);
    mReadingEdit.setSingleLine(true);
    mReadingEdit.setHint(RHelper.getResource("string.user_word_reading_hint"));
    layout.addView(mReadingEdit);
    
    mWordEdit = new EditText(ctx);
    mWordEdit.setSingleLine(true);
    mWordEdit.setHint(RHelper.getResource("string.user_word_word_hint"));
    layout.addView(mWordEdit);
    return layout;
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if(positiveResult)
    {
      String reading = mReadingEdit.getText().toString();
      String word = mWordEdit.getText().toString();
      if(reading.length() > 0 && word.length() > 0)
      {
        ConvertEngine converter = ConvertEngine.createConverter(getContext(), getSelectedLanguage());
        // When no converter can be made for the language, nothing is added and no listener is
        // called.
        if(converter != null)
        {
          boolean added = converter.addWord(reading, word);
          // The converter is destroyed before listeners run, whether or not addWord succeeded.
          converter.destroy();
          if(added)
          {
            notifyLanguagesUpdated();
          }
        }
      }
    }
  }
}
