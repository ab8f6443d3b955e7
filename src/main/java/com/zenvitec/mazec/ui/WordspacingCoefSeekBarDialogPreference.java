/*
 * Edits the word spacing coefficient with a seek bar whose integer progress, divided by
 * STEPS_PER_UNIT, gives the stored float. The dialog view loads the persisted value into the bar,
 * a text line shows the value as the bar moves, and OK persists the bar's value if the change
 * listener accepts it.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A seek bar dialog for the word spacing coefficient (0.00 to 2.00 in steps of 0.05), stored as a
 * float under the preference's key (MazecConfig.PREF_KEY_WORDSPACING_COEF); 1.0 when unset.
 */
public class WordspacingCoefSeekBarDialogPreference extends DialogPreference
{
  private static final float DEFAULT_COEF = 1.0f;
  private static final int STEPS_PER_UNIT = 20;
  /**
   * 40 steps, so progress 0 to 40 covers 0.00 to 2.00.
   */
  private static final int MAX_PROGRESS = 2 * STEPS_PER_UNIT;
  
  private SeekBar mSeekBar;
  private TextView mValueText;
  
  public WordspacingCoefSeekBarDialogPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected View onCreateDialogView()
  {
    Context ctx = getContext();
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    mValueText = new TextView(ctx);
    layout.addView(mValueText);
    
    mSeekBar = new SeekBar(ctx);
    mSeekBar.setMax(MAX_PROGRESS);
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        showValue(progress);
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      { }
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      { }
    });
    // The stored float is rounded to the nearest step and clamped into range. A stored 1.03 gives
    // 20.6, rounded to 21 (1.05). A stored 3.0 gives 60, clamped to 40 (2.00).
    int progress = Math.round(getPersistedFloat(DEFAULT_COEF) * STEPS_PER_UNIT);
    mSeekBar.setProgress(Math.max(0, Math.min(MAX_PROGRESS, progress)));
    showValue(mSeekBar.getProgress());
    layout.addView(mSeekBar);
    return layout;
  }
  
  private void showValue(int progress)
  {
    // Locale.US keeps the decimal point a dot whatever the device locale. Progress 25 shows 1.25.
    mValueText.setText(String.format(Locale.US, "%.2f", (float)progress / STEPS_PER_UNIT));
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if(positiveResult)
    {
      float coef = (float)mSeekBar.getProgress() / STEPS_PER_UNIT;
      // A change listener that returns false keeps the old value stored.
      if(callChangeListener(coef))
      {
        persistFloat(coef);
      }
    }
  }
}
