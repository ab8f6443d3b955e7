/*
 * Base for dialog preferences that change language data. It keeps a list of listeners, calls each
 * one through notifyLanguagesUpdated, and reads the selected input language from the default
 * shared preferences.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.zenvitec.mazec.MazecConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog preference that changes language data; subclasses call notifyLanguagesUpdated after a
 * change so the settings screen can refresh.
 */
public abstract class UpdateLangDialogPreference extends DialogPreference
{
  public static interface Listener
  {
    public void languagesUpdated();
  }
  
  private final List<Listener> mListeners = new ArrayList<Listener>();
  
  public UpdateLangDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void addListener(Listener listener)
  {
    // A null listener is ignored. A listener added twice is called twice.
    if(listener != null)
    {
      mListeners.add(listener);
    }
  }
  
  protected void notifyLanguagesUpdated()
  {
    // The loop runs over a copy, so a listener that adds another listener while it is being called
    // does not disturb the iteration.
    for(Listener listener : new ArrayList<Listener>(mListeners))
    {
      listener.languagesUpdated();
    }
  }
  
  /** The selected input language ("input_language"), ja_JP when unset. */
  protected String getSelectedLanguage()
  {
    return PreferenceManager.getDefaultSharedPreferences(getContext())
        .getString(MazecConfig.PREF_KEY_INPUT_LANGUAGE, MazecConfig.DEFAULT_LANG);
  }
}
