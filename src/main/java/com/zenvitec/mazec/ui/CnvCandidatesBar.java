/*
 * Shows conversion candidates in a horizontally scrolling bar and shows a more button when the
 * candidates are wider than the bar. init must run first, because it finds the scroller, candidate
 * panel and button by id, and the other methods then use them without null checks. Results come in
 * through setCnvResult, either directly or from the IME event listener once registerAsLister has
 * been called. Each result resets the scroll, lays out the panel, updates the more button and
 * notifies the listener. Scroll and layout passes relay out the panel, and the more button asks
 * the listener to open the full candidates view.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;

public class CnvCandidatesBar extends LinearLayout
{
  /**
   * setListener also hands this same object to the panel, so it gets the panel callbacks as well
   * as these bar requests.
   */
  public static interface Listener extends CnvCandidatesBarPanel.Listener
  {
    public void onConvertResultUpdate(ConvertResult cnvResult);
    public boolean onRequestCandidatesViewOpen();
    public boolean onRequestCandidatesViewClose();
  }
  
  private static final int FAIDING_EDGE_LENGTH = 4;
  private Listener mListener;
  private ExtHorizontalScrollView mScrollView;
  private CnvCandidatesBarPanel mCandsPanel;
  private ImageView mButtonMore;
  
  public CnvCandidatesBar(Context context)
  {
    super(context);
  }
  
  public CnvCandidatesBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  protected void init(MazecIms ims)
  {
    mScrollView = (ExtHorizontalScrollView)findViewById(RHelper.getResource("id.cnv_candidates_bar_scroller"));
    if(mScrollView != null)
    {
      mScrollView.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener()
      {
        @Override
        public void onScrollChanged(ExtHorizontalScrollView hsv, int x, int y, int oldx, int oldy)
        {
          // スクロールに合わせてCandidateを配置し書き直す
          mCandsPanel.layoutCandidates();
        }
        
        @Override
        public void onLayouting(ExtHorizontalScrollView hsv)
        { }
      });
    }
    
    // 候補一覧を表示する
    mCandsPanel = (CnvCandidatesBarPanel)findViewById(RHelper.getResource("id.cnv_candidates_bar_panel"));
    if(mCandsPanel != null)
    {
      mCandsPanel.init(ims);
    }
    
    mButtonMore = (ImageView)findViewById(RHelper.getResource("id.cnv_candiates_more_button"));
    if(mButtonMore != null)
    {
      mButtonMore.setOnTouchListener(new OnTouchListener()
      {
        // Set only by a down event, so move events change the pressed look only during a press
        // that began on the button.
        private boolean mTouched = false;
        
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          final int act = event.getAction();
          final float x = event.getX();
          final float y = event.getY();
          // Coordinates are relative to the button, so this checks that the finger is still inside
          // it; for a 40-pixel-wide button, x = 40 already counts as outside.
          boolean inView = 0.0f <= x && x < v.getWidth() && 0.0f <= y && y < v.getHeight();
          
          switch(act)
          {
          case MotionEvent.ACTION_DOWN:
            mTouched = true;
            v.setPressed(true);
            break;
          case MotionEvent.ACTION_CANCEL:
            // Fall through
          case MotionEvent.ACTION_UP:
            v.setPressed(false);
            mTouched = false;
            
            // Cancel and release both clear the pressed state, but only a release inside the
            // button opens the candidates view.
            if(act == MotionEvent.ACTION_UP && inView)
            {
              openCandidatesView();
            }
            break;
          case MotionEvent.ACTION_MOVE:
            if(mTouched)
            {
              v.setPressed(inView);
            }
            break;
          }
          // Consuming every event, including the down event, keeps the following move and up
          // events coming to this listener.
          return true;
        }

      });
    }
  }
  
  public int getPreferableHeight()
  {
    return mCandsPanel.getPreferableHeight();
  }
  
  public void setCnvResult(ConvertResult cnvResult)
  {
    // Uses the default list type; the event listener below picks the other value while the IME is
    // re-editing.
    setCnvResult(cnvResult, 2314);
  }
  
  public void setCnvResult(ConvertResult cnvResult, int listType)
  {
    // 一旦Scroll位置を調整
    mScrollView.scrollTo(0, 0);
    
    // 候補一覧をパネルに配置し、
    // List modeに収まらなかったら、more buttonを表示する
    int w = getWidth();
    // The value the panel returns is compared with the bar width; for a 300-pixel bar and a
    // returned value of 420, overflow is true and the more button becomes visible.
    final boolean overflow = w < mCandsPanel.setCnvResult(cnvResult, listType, w);
    mButtonMore.setVisibility(overflow ? VISIBLE : GONE);
    
    // The listener is told only after the panel and the button are updated, and it is also told
    // when cnvResult is null.
    if(mListener != null)
    {
      mListener.onConvertResultUpdate(cnvResult);
    }
  }
  
  public void registerAsLister(MazecIms ims)
  {
    ims.addMazecEventListener(mMazecEventListener );
  }
  
  public void unregisterFromLister(MazecIms ims)
  {
    ims.removeMazecEventListener(mMazecEventListener);
  }
  
  /**
   * Clearing the contents passes a null result, which empties the bar in the same way as
   * onStarting.
   */
  private MazecEventListener mMazecEventListener = new MazecEventAdapter()
  {
    @Override
    public void onContentsCleared(MazecIms ims)
    {
      setCnvResult(null);
    }
    
    @Override
    public void onConvertResultUpdated(MazecIms ims, ConvertResult cnvResult)
    {
      setCnvResult(cnvResult,
          ims.isInReedit() ?
              1324 :
                2314);
    }
  };
  
  void onStarting()
  {
    setCnvResult(null);
  }

  /**
   * Must be called after init, since mCandsPanel is used here without a check.
   */
  public void setListener(Listener l)
  {
    mCandsPanel.setListener(l);
    mListener = l;
  }
  
  public boolean commitCurrentCandidate()
  {
    return mCandsPanel.commitCurrentCandidate();
  }
  
  public boolean hasCurrentCandidate()
  {
    return mCandsPanel.hasCurrentCandidate();
  }
  
  public void setCurrentCandidateToNext()
  {
    mCandsPanel.setCurrentCandidateToNext();
  }
  
  public void resetCurrentCandidate()
  {
    mCandsPanel.resetCurrentCandidate();
  }
  
  public boolean openCandidatesView()
  {
    // With no listener set, nothing opens and false is returned.
    return mListener != null ? mListener.onRequestCandidatesViewOpen() : false;
  }

  public boolean closeCandidatesView()
  {
    return mListener != null ? mListener.onRequestCandidatesViewClose() : false;
  }
  
  public boolean hasCandidates()
  {
    return mCandsPanel.hasCandidates();
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    
    // Widthに対してCandidatesViewのWidthがかわったらlayoutしなおす。
    int w = getWidth();
    // A panel that is already wider than the bar counts as overflow; otherwise the candidates are
    // laid out up to the visible right edge, the scroll offset plus the width, and the returned
    // value decides overflow.
    boolean overflow = mCandsPanel.getWidth() > w;
    if(!overflow)
    {
      overflow = w < mCandsPanel.layoutCandidatesInWidth(mScrollView.getScrollX() + w);
    }
    // The visibility is changed only when it disagrees with overflow, so a layout pass in which
    // nothing changed leaves the button as it is.
    switch(mButtonMore.getVisibility())
    {
    case VISIBLE:
      if(!overflow)
      {
        mButtonMore.setVisibility(GONE);
      }
      break;
    default:
      if(overflow)
      {
        mButtonMore.setVisibility(VISIBLE);
      }
      break;
    }
  }
}
