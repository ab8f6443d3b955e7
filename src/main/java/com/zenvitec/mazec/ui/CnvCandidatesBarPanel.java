/*
 * Draws conversion candidates as a horizontal strip of cells and turns a tap on a cell into a
 * selection. setCnvResult clears the cells, takes the candidate array from the ConvertResult and
 * lays cells out left to right with layoutCandidatesInWidth, which may stop early at a width limit
 * and later resume from the last cell. getCandidateCellAt resumes that layout whenever an index
 * past the laid-out cells is asked for, so every index-based method can reach any candidate. The
 * touch handlers track one pressed cell and report it to the Listener on release. A separate
 * current-candidate index, moved by setCurrentCandidateToNext, is underlined in onDraw and
 * committed by commitCurrentCandidate.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

public class CnvCandidatesBarPanel
extends View {
	/**
	 * One laid-out candidate; left is inclusive and right exclusive, as positionInCell tests left
	 * <= x < right, and each cell is followed by a 4 px gap holding the separator lines.
	 */
	private static class CandidateCell {
		int left, right;		///< セルの左右座標
		MmjiWord word;			///< 割り当てられたMmjiWord
		Layout layout;			///< 絵文字対応ならばそのレイアウト。そうでなければnull
	}

	//
	// 内部インターフェース型
	//
	public static interface Listener {
		/**
		 * Called from onTouchEnd when a press is released inside the same cell, and from
		 * commitCurrentCandidate for the current cell.
		 */
		void onSelect(MmjiWord w);
		/**
		 * Called from setCurrentCandidateToNext with the new index, which is in 0 to count - 1
		 * whenever it is called.
		 */
		void onCurrentCandidateChanged(int candIndex);
	};

	//
	// メンバ
	//
	private Listener						mListener = null;
	private int								mPrefHeight;					///< 候補バーの高さ
	private int								mTextColorNormal;				///< 標準テキストの色
	private int								mTextColorCorrection;			///< 訂正候補テキストの色
	private float							mTextSize;						///< テキストサイズ
	private int								mTextPadding;					///< テキストまわりのパディング
	private int								mBkColorNormal;					///< バックの色 : 標準
	private int								mBkColorTouched;				///< バックの色 : タッチ中
	private int								mShadowColor;					///< シャドウの色
	private int								mBorderColor1;					///< 区切り線の色1(濃い方)
	private int								mBorderColor2;					///< 区切り線の色2(薄い方)
	private int								mBorderMargin;					///< 区切り線上下のマージン
	/**
	 * Drawn only on Samsung builds, as a one-pixel row along the top edge in onDraw.
	 */
	private int								mHiliteColor = Color.argb(255, 255, 255, 255);	///< [Samsung]画面上 候補ビューとの境界にかかるハイライトの色
	private int								mCurLineColor;					///< 現在候補を示す下線の色
	private int								mCurLineHeight;					///< 現在候補を示す下線の太さ
	private Paint							mPaint;
	private TextPaint						mTextPaint;
	private ArrayList<CandidateCell>		mCandidatesLayout					///< 各候補ビューのレイアウト
												= new ArrayList<CandidateCell>();
	/**
	 * Can be larger than the number of cells in mCandidatesLayout when a width-limited layout
	 * stopped early.
	 */
	private int								mCandsCount = 0;				///< 候補数
	MmjiWord[]								mCandidates = null;				///< レイアウトされている候補アイテム群
	/**
	 * -1 means no current candidate; clearCandidatesLayout resets it and only setCnvResult or
	 * setCurrentCandidateToNext set it again.
	 */
	private int								mCurCandIndex = -1;				///< 現在候補の位置
	/**
	 * -1 when no press is in progress or the press began outside every cell.
	 */
	private int								mTouchedCellIndex = -1;			///< タッチ中のセルの位置
	private boolean							mTouchedCellOn = false;			///< タッチ中のセルにタッチカーソルがあるか
	private Rect							mWorkRect = new Rect();
	ConvertResult							mConvResult;					///< 候補
	int										mListType;

	//
	// Constructor
	//
	public CnvCandidatesBarPanel(Context context) {
		super(context);
	}

	public CnvCandidatesBarPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 初期化
	protected void init(MazecIms ims) {
		// Must run before setCnvResult or drawing, because mPaint and mTextPaint are created only
		// here and the constructors do not call it.
		Resources res = ims.getResources();
		mPrefHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_h"));
		mTextColorNormal = Color.BLACK;
		mTextColorCorrection = Color.BLUE;
		mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_candates_bar_text_size"));
		mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_text_padding"));
		mBkColorNormal = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_normal"));
		mBkColorTouched = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_touched"));
		mShadowColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_shadow"));
		mBorderColor1 = res.getColor(RHelper.getResource("color.cnv_candidates_bar_border_dark"));
		mBorderColor2 = res.getColor(RHelper.getResource("color.cnv_candidates_bar_border_light"));
		mBorderMargin = 0;
		mCurLineColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_cur_line"));
		mCurLineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// Lines drawn with this paint, including the cell separators, are 2 px wide.
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mTextSize);
		mPaint = paint;
		// The TextPaint copies mPaint's settings as they are now, including the text size, so
		// emoji text is measured at the same size as plain text.
		TextPaint textPaint = new TextPaint(mPaint);
		mTextPaint = textPaint;
	}

	/**
	 * 絵文字文字列かどうか
	 * @param text
	 * @return
	 */
	private static boolean includeEmoji(String text) {
		int n = text.length();
		for (int i = 0; i < n; ++i) {
			char ch = text.charAt(i);
			// Only surrogate chars are checked, so text without them never counts; at a low
			// surrogate codePointAt returns that lone char, which is below the range, so a match
			// can only come from a high-surrogate position.
			if (Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)) {
				int cp = text.codePointAt(i);
				// Returns on the first code point in this range; an empty string skips the loop
				// and returns false.
				if (0xF3000 <= cp && cp <= 0xFEBA1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 推奨高さを返す
	 * @return
	 */
	public int getPreferableHeight() {
		return mPrefHeight;
	}

	/**
	 * 変換結果を設定する
	 * @param cnvResult				候補アイテム
	 * @param limitWidth			この幅でレイアウトする (0を指定すると基準幅として通常のサイズでレイアウトする)
	 * @return
	 */
	public int setCnvResult(ConvertResult cnvResult, int listType, int limitWidth) {
		// Clearing first drops the old cells and resets the current and pressed indexes, so
		// nothing from the previous result stays selected.
		clearCandidatesLayout();
		mConvResult = cnvResult;
		mListType = listType;

		if (mConvResult != null) {
			mCandsCount = mConvResult.getCount(listType);
			mCandidates = mConvResult.getCandidates(listType);
			MazecIms ims = MazecIms.getInstance();
			// The top candidate becomes current only outside re-editing and when
			// ims.getHwrResult() is non-null; otherwise the index stays at -1.
			if (!ims.isInReedit()) {
				if (ims.getHwrResult() != null) {
					mCurCandIndex = 0;		// 最上位候補に移動
				}
			}
		}
		else {
			mCandsCount = 0;
			mCandidates = null;
		}

		// With limitWidth 0 the limit test in layoutCandidatesInWidth never fires, so every
		// candidate is laid out.
		return layoutCandidatesInWidth(limitWidth);
	}

	/**
	 * レイアウト済み候補リストを返す
	 * @return
	 */
	private List<CandidateCell> getCandidateCells() {
		return mCandidatesLayout;
	}

	/**
	 * 位置を指定して候補セルを返す
	 * @param index
	 * @return
	 */
	private CandidateCell getCandidateCellAt(int index) {
		CandidateCell cell = null;

		// An index within the count but past the laid-out cells triggers an unlimited layout of
		// the rest; any out-of-range index, including -1, returns null.
		if (0 <= index && index < mCandsCount) {
			if (mCandidatesLayout.size() <= index) {
				layoutCandidates();
			}
			cell = mCandidatesLayout.get(index);
		}

		return cell;
	}

	/**
	 * 内部的にレイアウトされたセル配列をクリアする
	 */
	private void clearCandidatesLayout() {
		// mCandsCount and mCandidates are left alone, so callers must set them after clearing.
		mCandidatesLayout.clear();
		mCurCandIndex = -1;
		mTouchedCellIndex = -1;
		mTouchedCellOn = false;
		requestLayout();
		invalidate();
	}

	/**
	 * 候補項目の枠をレイアウトする
	 */
	public void layoutCandidates() {
		// A negative width means no limit, so all remaining candidates get cells.
		layoutCandidatesInWidth(-1);
	}

	/**
	 * 候補項目の枠を指定した幅でレイアウトする
	 * @param limitWidth			この幅でレイアウトする (負値を指定すると無制限でレイアウトする)
	 * @return
	 */
	public int layoutCandidatesInWidth(int limitWidth) {
		// Returns 0 when no cell is added; otherwise the last added cell's right edge plus 4 if
		// the loop ran to the end, or exactly that right edge if it stopped at the limit.
		int x = 0;

		int nLayouted = mCandidatesLayout.size();
		if (nLayouted < mCandsCount) {					// 未レイアウトがあるか
			Paint paint = mPaint;
			paint.setTextAlign(Paint.Align.LEFT);
			int i = nLayouted;
			int padWidth = mTextPadding * 2;
			int padWidthExt = mTextPadding;
			if (nLayouted > 0) {
				// Resuming starts 4 px right of the last cell, matching the gap the loop leaves
				// after each cell.
				CandidateCell lastCell = mCandidatesLayout.get(nLayouted - 1);
				x = lastCell.right;
	            x += 4;									// 区切りの太線分(2)+柱線(2)の幅ほど移動
			}
			for (; i < mCandsCount; ++i) {
				MmjiWord wd = mCandidates[i];
	        	String text = wd.candidate;
	        	int len = text.length();
	        	// 絵文字(サロゲートペア)の場合はtextPaintで幅を測る
	        	float textWidth;
	        	boolean incEmoji = includeEmoji(text);
	        	if (incEmoji) {
	        		textWidth = StaticLayout.getDesiredWidth(text, mTextPaint);
	        	} else {
	        		textWidth = paint.measureText(text, 0, len);
	        	}
	            // Example: padding 8 and text measured at 20.3 px give ceil 21 + 16 = 37, and a
	            // one-character candidate gets another 8 for 45.
	            int w = (int)Math.ceil(textWidth) + padWidth;
				if (len == 1) {
					w += padWidthExt;
				}
				CandidateCell cc = new CandidateCell();
				cc.left = x;
				cc.right = x + w;
				cc.word = wd;
				
				// 絵文字文字列の場合はStaticLayoutを生成する
				if (incEmoji) {
					// The layout is as wide as the cell, so ALIGN_CENTER centers the text within
					// it and onDraw only has to translate to cc.left.
					cc.layout = new StaticLayout(text, mTextPaint, cc.right - cc.left, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				}
	            mCandidatesLayout.add(cc);
	            x += w;
				// The cell that crosses the limit is still added; with limit 100 and cells 60
				// wide, cells cover 0 to 60 and 64 to 124, and 124 is returned.
				if (0 < limitWidth && limitWidth < x) {		// limitWidth が 0より大のときの特殊処理
					break;
				}
				x += 4;									// 区切りの太線分(2)+柱線(2)の幅ほど移動
			}

			// requestLayout lets onMeasure pick up the new right edge of the last cell.
			requestLayout();
			invalidate();
		}

		return x;
	}

	/**
	 * 画面へのタッチイベント
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs for every event of the gesture, moves included.
		MazecIms.getInstance().notifyInputViewTouched();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart(event);
			break;
	
		case MotionEvent.ACTION_UP:
			onTouchEnd(event);
			break;
	
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
	
		case MotionEvent.ACTION_CANCEL:
			onTouchCancel(event);
			break;
		}

		// Consuming every event, ACTION_DOWN included, keeps the later move, up and cancel events
		// of the gesture coming to this view.
		return true;
	}
	
	/**
	 * 指定座標から候補セルのインデックスを求める
	 * @param x					X座標(ローカル)
	 * @param y					Y座標(ローカル)
	 * @return					候補セルのインデックス, 該当セルがなければ -1
	 */
	private int position2cellIndex(float x, float y) {
		// Scans laid-out cells only and returns the first whose right edge is past x, so a point
		// in the gap after a cell maps to the next cell, any x left of 0 maps to cell 0, and a
		// point right of the last cell gives -1.
		int index = -1;
		
		do {
			if (0 <= y && y < getHeight()) {
				List<CandidateCell> cells = getCandidateCells();
				int n = cells.size();
				for (int i = 0; i < n; ++i) {
					CandidateCell cc = cells.get(i);
					if (x < cc.right) {
						index = i;
						break;
					}
				}
			}
		} while (false);

		return index;
	}

	/**
	 * 指定座標が候補セルの領域か判定する
	 * @param x					X座標(ローカル)
	 * @param y					Y座標(ローカル)
	 * @param cellIndex			領域か判定したい候補セルの位置
	 * @return					領域内ならばtrue
	 */
	private boolean positionInCell(float x, float y, int cellIndex) {
		// Unlike position2cellIndex, the gap after a cell counts as outside, and
		// getCandidateCellAt may lay out remaining cells.
		boolean in = false;
		
		do {
			if (0 <= y && y < getHeight()) {
				CandidateCell cell = getCandidateCellAt(cellIndex);
				if (cell != null && cell.left <= x && x < cell.right) {
					in = true;
					break;
				}
			}
		} while (false);

		return in;
	}

	/**
	 * 画面へのタッチ開始
	 */
	private void onTouchStart(MotionEvent event) {
		mTouchedCellIndex = position2cellIndex(event.getX(), event.getY());
		// Set even when the index is -1; onDraw then finds no cell and highlights nothing.
		mTouchedCellOn = true;
		invalidateCellAt(mTouchedCellIndex);
	}

	/**
	 * 画面へのタッチ終了
	 */
	private void onTouchEnd(MotionEvent event) {
		// Selection fires only if the release point is still inside the pressed cell, so sliding
		// off cancels the tap; the pressed state is cleared before onSelect runs.
		if (mTouchedCellIndex >= 0) {
			if (mTouchedCellOn) {
				invalidateCellAt(mTouchedCellIndex);
			}
			int idx = mTouchedCellIndex;
			mTouchedCellIndex = -1;
			mTouchedCellOn = false;
			boolean on = positionInCell(event.getX(), event.getY(), idx);
			if (on && mListener != null) {
				CandidateCell cell = getCandidateCellAt(idx);
				if (cell != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					mListener.onSelect(cell.word);
				}
			}
		}
	}

	/**
	 * 画面へのタッチ移動
	 */
	private void onTouchMove(MotionEvent event) {
		if (mTouchedCellIndex >= 0) {
			// Redraws only when the pointer crosses the cell's edge, turning the pressed
			// background on or off.
			boolean on = positionInCell(event.getX(), event.getY(), mTouchedCellIndex);
			if (mTouchedCellOn != on) {
				mTouchedCellOn = on;
				invalidateCellAt(mTouchedCellIndex);
			}
		}
	}

	/**
	 * 画面へのタッチキャンセル
	 */
	private void onTouchCancel(MotionEvent event) {
		if (mTouchedCellIndex >= 0) {
			if (mTouchedCellOn) {
				invalidateCellAt(mTouchedCellIndex);
			}
			mTouchedCellIndex = -1;
			mTouchedCellOn = false;
		}
	}

	/**
	 * 描画
	 */
    @Override
	public void onDraw(Canvas canvas) {
		// The clip bounds let the text loop skip cells outside the area being redrawn.
		canvas.getClipBounds(mWorkRect);
		int w = getWidth();
		int h = getHeight();
		Paint paint = mPaint;

		// 背景の描画
		canvas.drawColor(mBkColorNormal);	// 背景の透過処理を吸収するためにベタ塗り
        paint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
		paint.setColor(mBkColorNormal);
		// Stops 2 px short of the bottom, where the 1.5 px shadow falls; cell backgrounds and
		// separators use the same h - 2 bottom.
		canvas.drawRect(0, 0, w, h - 2, paint);
		paint.clearShadowLayer();		// 他の描画を汚染しないようクリアしておく
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)
		{
			// [Samsung]
			paint.setColor(mHiliteColor);
			canvas.drawRect(0, 0, w, 1, paint);
		}

		// Order matters: pressed background first, current-candidate underline over it, then text
		// and separators on top.
		if (mCandsCount > 0) {
			// 打鍵中の候補の背景を描画
			if (mTouchedCellOn) {
				CandidateCell touchedCell = getCandidateCellAt(mTouchedCellIndex);
				if (touchedCell != null) {
					drawTouchedCandidateBack(canvas, paint, touchedCell.left, 0, touchedCell.right, h - 2);
				}
			}

			// 現在候補の背景を描画
			CandidateCell curCell = getCandidateCellAt(mCurCandIndex);
			if (curCell != null) {
				drawCurrentCandidateBack(canvas, paint, curCell.left, 0, curCell.right, h - 2);
			}

			// テキスト描画準備
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = paint.getFontMetrics();
	    	// Baseline that centers the ascent-to-descent span; with h 40, ascent -30 and descent
	    	// 8 it is 20 + 11 = 31.
	    	float fontDeltaY = h / 2.0f - (fm.ascent + fm.descent) / 2.0f;

	    	float lineTop = mBorderMargin;
	    	float lineBottom =  h - 2 - mBorderMargin;

	    	// テキスト描画
			for (CandidateCell cc : getCandidateCells()) {
				// Edges are compared inclusively, so a cell just touching the clip edge is drawn
				// too.
				if (cc.right >= mWorkRect.left && mWorkRect.right >= cc.left) {
					String text = cc.word.candidate;
					int right = cc.right;

					// 絵文字文字列の場合はStaticLayoutを使って描画する
					if (cc.layout != null) {
						paint.setTextAlign(Paint.Align.LEFT);			// for Emoji
						paint.setColor(mTextColorNormal);
						canvas.save();
						// Centers the layout vertically; integer division can leave it half a
						// pixel above center.
						canvas.translate(cc.left, (h - cc.layout.getHeight()) / 2);
						cc.layout.draw(canvas);
						canvas.restore();
						paint.setTextAlign(Paint.Align.CENTER);		// for Emoji
					} else {
						// wordType 4 は訂正候補
						paint.setColor(cc.word.wordType == 4 ? mTextColorCorrection : mTextColorNormal);
						canvas.drawText(text, 0, text.length(), (cc.left + right) / 2.0f, fontDeltaY, paint);
					}

	        		// Both separators lie in the 4 px gap after each cell, dark one first then
	        		// light one, and a pair is drawn after the last cell too.
	        		float lineX = right + 0.5f;
	            	paint.setColor(mBorderColor1);
	            	canvas.drawLine(lineX, lineTop, lineX, lineBottom, paint);

	        		lineX = right + 2.5f;
	            	paint.setColor(mBorderColor2);
	            	canvas.drawLine(lineX, lineTop, lineX, lineBottom, paint);
				}
			}
		}
	}

    /**
     * 現在候補の描画
     * @param canvas
     * @param paint
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    protected void drawCurrentCandidateBack(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
		// Draws an underline bar mCurLineHeight tall at the cell's bottom; top is not used.
		paint.setColor(mCurLineColor);
		canvas.drawRect(left, bottom - mCurLineHeight, right, bottom, paint);
    }

    /**
     * タッチ中の候補の描画
     * @param canvas
     * @param paint
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    protected void drawTouchedCandidateBack(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
    	// Fills the whole cell span from top to bottom.
    	paint.setColor(mBkColorTouched);
    	canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
	 * リスナを設定する
	 * @param l
	 */
	public void setListener(Listener l) {
		mListener = l;
	}

	/**
	 * 現在候補を確定する
	 * @return					成功すればtrue
	 */
	public boolean commitCurrentCandidate() {
		// Returns false when no listener is set or no current cell exists; unlike a tap, no click
		// sound plays and the current index is kept.
		boolean succ = false;
		
		do {
			if (mListener == null) {
				break;
			}
			
			CandidateCell cell = getCandidateCellAt(mCurCandIndex);
			if (cell == null) {
				break;
			}

			mListener.onSelect(cell.word);
			succ = true;
		} while (false);
		
		return succ;
	}

	/**
	 * 現在候補が選択されているか
	 * @return
	 */
	public boolean hasCurrentCandidate() {
		// May lay out remaining cells as a side effect of getCandidateCellAt.
		CandidateCell cell = getCandidateCellAt(mCurCandIndex);
		return cell != null;
	}

	/**
	 * 現在候補を次の候補に移動させる(末尾から先頭に移動させる)
	 */
	public void setCurrentCandidateToNext() {
		// From none it moves to 0; otherwise it wraps, so with 3 candidates index 2 becomes 0; the
		// old and new cells are both redrawn.
		if (mCandsCount > 0) {
			if (mCurCandIndex < 0) {
				mCurCandIndex = 0;
			} else {
				invalidateCellAt(mCurCandIndex);
				++mCurCandIndex;
				mCurCandIndex %= mCandsCount;
			}
			invalidateCellAt(mCurCandIndex);
			if (mListener != null) {
				mListener.onCurrentCandidateChanged(mCurCandIndex);
			}
		}
	}

	/**
	 * 現在候補選択を解除する
	 */
	public void resetCurrentCandidate() {
		// The listener is not told when the current candidate is cleared.
		if (mCurCandIndex >= 0) {
			invalidateCellAt(mCurCandIndex);
			mCurCandIndex = -1;
		}
	}

	/**
	 * 指定インデックスのセルを無効化(再描画)する
	 * @param cellIndex
	 */
	private void invalidateCellAt(int cellIndex) {
		CandidateCell cell = getCandidateCellAt(cellIndex);
		if (cell != null) {
			// Redraws only the cell's column, at full view height.
			invalidate(cell.left, 0, cell.right, getHeight());
		}
	}

	/**
	 * 候補要素有無
	 * @return true : 候補要素あり（mCandsCount>0）
	 */
	public boolean hasCandidates() {
		return mCandsCount > 0;
	}

	/**
	 * 指定された位置のMmjiWordを取得
	 * @return
	 */
	public MmjiWord getCandidateAt(int index) {
		MmjiWord word = null;
		// Returns null for an index outside the candidate count.
		CandidateCell cell = getCandidateCellAt(index);
		if (cell != null) {
			word = cell.word;
		}
		return word;
	}

	/**
	 * 指定された位置の候補のRectを取得
	 * @param index			候補の位置
	 * @return 最初から最後までスクロール済みのときの候補Rect
	 */
	public Rect getCandidateRectAt(int index) {
		Rect rc = null;
		CandidateCell cell = getCandidateCellAt(index);
		if (cell != null) {
			// The Rect is in this panel's own coordinates, so it does not change with a parent's
			// scroll offset.
			rc = new Rect(cell.left, 0, cell.right, getHeight());
		}
		return rc;
	}

	/**
	 * レイアウトでの大きさ指定を設定
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wants the last cell's right edge, without the trailing 4 px gap, or 0 with no cells;
		// resolveSize lets the parent's spec cap or replace it.
		int w = 0;
		int h = mPrefHeight;

		int nLayouted = mCandidatesLayout.size();
		if (nLayouted > 0) {
			CandidateCell lastCell = mCandidatesLayout.get(nLayouted - 1);
			w = lastCell.right;
		}

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);
        
        // 幅、高さの設定    
        setMeasuredDimension(w, h);  
	}
}
