/*
 * Wraps a native recognition context handle and forwards each setting, query and selection call to
 * MazecRACLibJNI together with that handle. A RecognitionParam captures the strokes, guideline
 * values, filter, word-spacing coefficient and optional split and join positions for one request.
 * recognize flattens that captured request into primitive arrays for a single native call and
 * wraps any nonzero result handle in an HwRecognitionResult. The selection methods send the stroke
 * orders taken from HwCandidates objects.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.List;

public class HwRecognitionContext
{
  /**
   * Native handle passed as the first argument of every JNI call in this class; getNativeContext
   * returns it unchanged.
   */
  private long hContext;
  
  /**
   * Holds the inputs for one recognize call; no method changes its fields after construction, and
   * recognize reads them directly.
   */
  public static class RecognitionParam
  {
    private HwStrokes mStrokes;
    private int mFilter;
    private float[] mGuidelines;
    private float mWordspacingCoef;
    private RACExecContext mRACExecContext;
    private List<Float> mSplitPositions;
    private List<Float> mJoinPositions;
    
    public RecognitionParam(
        HwStrokes strokes, 
        int filter, 
        float[] guidelines, 
        float wordspacingCoef, 
        List<Float> splitPositions, 
        List<Float> joinPositions, 
        RACExecContext execContext)
    {
      // strokes and guidelines must be non-null because both are cloned here; cloning the
      // guideline array keeps later edits by the caller out of this request.
      mStrokes = strokes.clone();
      mFilter = filter;
      mGuidelines = guidelines.clone();
      mWordspacingCoef = wordspacingCoef;
      mRACExecContext = execContext;
      // A null split or join list stays null, and recognize later sends an empty list as null too.
      mSplitPositions = splitPositions == null ? null : new ArrayList<Float>(splitPositions);
      mJoinPositions = joinPositions != null ? new ArrayList<Float>(joinPositions) : null;
    }
    
    public RACExecContext execContext()
    {
      return mRACExecContext;
    }
    
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Strokes:");
      sb.append("count:").append(mStrokes.strokeCount()).append("\n");
      
      // Writes one line per stroke with its point count and, for non-empty strokes, its first and
      // last points plus its bounds as left, top, width and height.
      int maxii = mStrokes.strokeCount();
      for(int ii = 0; ii < maxii; ii++)
      {
        HwStroke stroke = mStrokes.getStroke(ii);
        sb.append(ii).append("-");
        
        int pc = stroke.countOfPoints();
        sb.append("pc:").append(pc);
        if(pc > 0)
        {
          List<PointF> points = stroke.points();
          PointF sp = points.get(0);
          PointF ep = points.get(pc - 1);
          sb.append(String.format(" sp:[%.02f, %.02f] ep:[%.02f, %.02f]", sp.x, sp.y, ep.x, ep.y));
          
          RectF bounds = stroke.bounds();
          sb.append(" bounds:").append(
              String.format("[%.02f, %.02f, %.02f, %.02f]",
                  bounds.left, bounds.top, bounds.width(), bounds.height()));
        }
        
        sb.append("\n");
      }
      
      sb.append("filter:").append(mFilter).append("\n");
      if(mGuidelines != null)
      {
        sb.append("guidelines:");
        for(float gl : mGuidelines)
        {
          sb.append(gl).append(" ");
        }
        sb.append("\n");
      }
      if(mSplitPositions != null)
      {
        sb.append("splitpos:");
        for(float spos : mSplitPositions)
        {
          sb.append(spos).append(" ");
        }
        sb.append("\n");
      }
      if(mJoinPositions != null)
      {
        sb.append("joinpos:");
        for(float spos : mJoinPositions)
        {
          sb.append(spos).append(" ");
        }
        sb.append("\n");
      }
      
      return sb.toString();
    }
  }
  
  public HwRecognitionContext(long hContext)
  {
    this.hContext = hContext;
  }
  
  @Override
  protected void finalize()
  {
  }
  
  public void setGuidelines(float ascender, float x_height, float base, float descender)
  {
    MazecRACLibJNI.setGuidelines(hContext, ascender, x_height, base, descender);
  }
  
  public void setFilter(int filter)
  {
    MazecRACLibJNI.setFilter(hContext, filter);
  }
  
  public HwRecognitionResult recognize(RecognitionParam param)
  {
    // Two passes: the first sizes the arrays and records each stroke's point count and stroke
    // order, and the second copies every point in list order into parallel x and y arrays.
    List<HwStroke> list = param.mStrokes.getStrokes();
    int ii = 0;
    int sum = 0;
    
    int n = list.size();
    int[] counts = new int[n];
    long[] strokeOrders = new long[n];
    
    for(ii = 0; ii < n; ii++)
    {
      HwStroke s = list.get(ii);
      List<PointF> points = s.points();
      int cnt = points.size();
    
      counts[ii] = cnt;
      strokeOrders[ii] = s.strokeOrder();
      sum += cnt;
    }
    
    // For strokes of 3 and 2 points, counts is {3, 2} and sum is 5, so entries 0 to 2 of xcords
    // and ycords come from the first stroke and entries 3 to 4 from the second.
    float[] xcords = new float[sum];  
    float[] ycords = new float[sum];
    int jj = 0;
    
    for(ii = 0; ii < n; ii++)
    {
      HwStroke s = list.get(ii);
      List<PointF> points = s.points();
      int cnt = points.size();
      
      for(int i = 0; i < cnt; i++)
      {
        PointF p = points.get(i);
        
        xcords[jj] = p.x;
        ycords[jj] = p.y;
        jj++;
      }
    }
    
    float splitPositions[] = null;
    float joinPositions[] = null;
    
    // Absent and empty position lists both reach the native call as null.
    if(param.mSplitPositions != null && param.mSplitPositions.size() > 0)
    {
      ii = 0;
      splitPositions = new float[param.mSplitPositions.size()];
      for(float spos : param.mSplitPositions)
      {
        splitPositions[ii++] = spos;
      }
    }
    
    if(param.mJoinPositions != null && param.mJoinPositions.size() > 0)
    {
      ii = 0;
      joinPositions = new float[param.mJoinPositions.size()];
      for(float spos : param.mJoinPositions)
      {
        joinPositions[ii++] = spos;
      }
    }
    
    // mGuidelines must hold at least four values or the indexing throws, and mRACExecContext must
    // be non-null because its handle is read here.
    long hResult = MazecRACLibJNI.recognize(
        hContext, 
      xcords, ycords, counts, strokeOrders, null, n, 
      param.mGuidelines[0],
      param.mGuidelines[1],
      param.mGuidelines[2],
      param.mGuidelines[3],
      param.mWordspacingCoef,
      param.mFilter,
      splitPositions,
      joinPositions,
      param.mRACExecContext.getHandle());
    
    // A zero handle means the native call gave no result, so callers of recognize must expect
    // null.
    if(hResult == 0)
    {
      return null;
    }
    
    return new HwRecognitionResult(hResult);
  }
  
  public void clearStrokes()
  {
    MazecRACLibJNI.clearStrokes(hContext);
  }
  
  public void setWordspacingCoef(float wsc)
  {
    MazecRACLibJNI.setWordspacingCoef(hContext, wsc);
  }
  
  public void setHwCandidateSelection(HwCandidates candis, String str)
  {
    // Every stroke order of the candidate is sent together with the array length.
    long strokeOrders[] = candis.getStrokeOrders();
    MazecRACLibJNI.setHwCandidateSelection(hContext, strokeOrders, strokeOrders.length, str);
  }
  
  public void setHwBlockSelection(List<HwCandidates> candiss)
  {
    // Flattens the stroke orders of every candidate into one array; counts[i] says how many
    // consecutive entries belong to candidate i, so candidates with 2 and 3 orders give counts {2,
    // 3} and a five-entry array in which the second candidate starts at index 2.
    int ii = 0;
    int candsCnt = candiss.size();
    int[] counts = new int[candsCnt];
    
    int sum = 0;
    
    for(HwCandidates candis : candiss)
    {
      int count = candis.getStrokeOrders().length;
      
      counts[ii++] = count;
      sum += count;
    }
    
    long strokeOrders[] = new long[sum];
    int pos = 0;
    
    // getStrokeOrders is read again in this pass, so it must return arrays of the same lengths as
    // in the first pass for the copy to fit.
    for(HwCandidates candis : candiss)
    {
      long orders[] = candis.getStrokeOrders();
      int count = orders.length;
      
      System.arraycopy(orders, 0, strokeOrders, pos, count);
      
      pos += count;
    }
    
    MazecRACLibJNI.setHwBlockSelection(
        hContext, strokeOrders, counts, candsCnt);
  }
  
  public void clearHwSelection()
  {
    MazecRACLibJNI.clearHwSelection(hContext);
  }
  
  public String getVersion()
  {
    return MazecRACLibJNI.getVersion(hContext);
  }
  
  public long getNativeContext()
  {
    return hContext;
  }
}
