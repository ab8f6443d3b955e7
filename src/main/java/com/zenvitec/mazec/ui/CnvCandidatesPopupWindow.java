/*
 * Shows every conversion candidate in a popup over a parent view and keeps the word chosen there.
 * popup sizes the content root to the parent's height, adding an extra dimension on Samsung
 * builds, fills CnvCandidatesView at 90% of the parent width, registers itself as its select
 * listener and shows at the parent's on-screen top-left. A selection stores the word and
 * dismisses, and getSelectedWord returns it until the next popup. A touch reaching the root view
 * outside the inner layout, or a tap on the close button, dismisses without a selection.
 */
package com.zenvitec.mazec.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

/**
 * 変換結果を一覧表示するポップアップ
 */
@SuppressLint("ViewConstructor")
public class CnvCandidatesPopupWindow extends PopupWindow implements CnvCandidatesView.OnSelectListener {
	private ExtScrollView mScrollView = null;
	private CnvCandidatesView mCnvCandView = null;
	private static int mScrollerEdgeColor;
	private MmjiWord mSelectedWord = null;

	static {
		// Runs once when the class loads and needs a MazecIms instance, so the colour is shared by
		// every popup.
		Resources res = MazecIms.getInstance().getResources();
		mScrollerEdgeColor = res.getColor(RHelper.getResource("color.color_cnv_candidates_fading_edge"));
	}

	/**
	 * Constructor
	 * @param ims
	 */
	public CnvCandidatesPopupWindow(MazecIms ims) {
		super(ims);

		LayoutInflater inflater = ims.getLayoutInflater();
		View view = inflater.inflate(RHelper.getResource("layout.cnv_candidates_popup_na"), null);
		// Any touch that reaches the root view dismisses the popup.
		view.setOnTouchListener(new View.OnTouchListener() {
			// 画面のどこをタッチしても閉じる
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
		LinearLayout layout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
		// Consuming touches here keeps those inside the inner layout from reaching the root's
		// dismissing listener.
		layout.setOnTouchListener(new View.OnTouchListener() {
			// linearlayou内にタッチするとViewGroup通過後自身にタッチされる
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		setContentView(view);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);

		// Close ボタンの実装
		TextView tv = (TextView)view.findViewById(RHelper.getResource("id.btn_candi_close"));
		if (tv != null) {
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					dismiss();
				}
			});
		}

		mScrollView = (ExtScrollView)view.findViewById(RHelper.getResource("id.scrollView"));
		if (mScrollView != null) {
			mScrollView.setFadingEdgeColor(mScrollerEdgeColor);
		}
		mCnvCandView = (CnvCandidatesView)view.findViewById(RHelper.getResource("id.cnv_candidates_view"));
	}

	/**
	 * 選択されたMmjiWordを返す
	 * @return
	 */
	public MmjiWord getSelectedWord() {
		return mSelectedWord;
	}

	/**
	 * ポップアップ表示
	 * @param parent
	 * @param listType
	 * @param cnvResult
	 */
	public void popup(View parent, ConvertResult cnvResult, int listType) {
		// Cleared so a word chosen in an earlier popup does not look like a new selection.
		mSelectedWord = null;
		int dh = 0;
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			// [Samsung]
			Resources r = MazecIms.getInstance().getResources();
			dh = r.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
		}
		
		// 画面と同サイズを指定
		int w = parent.getWidth();
		int h = parent.getHeight() + dh;

		// Example: a parent 1080 px wide gives a content width of 972.
		int contentWidth = w * 90 / 100;
		int contentHeight = h;

		Rect r = new Rect();
		// If the parent is not visible on screen, nothing is set up or shown.
		if (parent.getGlobalVisibleRect(r)) {
			View view = getContentView();
			LinearLayout layout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
			ViewGroup.LayoutParams rootLayoutParams = layout.getLayoutParams();
			rootLayoutParams.height = contentHeight;
			layout.setLayoutParams(rootLayoutParams);

			// 表示データを設定
			mCnvCandView.initView(cnvResult, listType, contentWidth);
			mCnvCandView.setOnSelectListener(this);

			// 表示。specify a popup at a custom origin on the screen
			showAtLocation(parent, Gravity.NO_GRAVITY, r.left, r.top);
			// After showing, the window is resized to the full parent width and the adjusted
			// height.
			update(w, h);
		}
	}

	/**
	 * @see com.zenvitec.mazec.ui.CnvCandidatesView.OnSelectListener#onSelect(com.zenvitec.mazec.converter.MmjiWord)
	 */
	@Override
	public void onSelect(MmjiWord w) {
		// The word is kept for getSelectedWord after the popup closes, until it pops up again.
		mSelectedWord = w;
		dismiss();
	}

	/**
	 * 現在候補の位置を設定する
	 * @param index				現在候補の位置
	 */
	public void setCurrentCandidateIndex(int index) {
		mCnvCandView.setCurrentCandidateIndex(index);

		// A null rect, for an out-of-range index, leaves the scroll position unchanged.
		Rect rc = mCnvCandView.getCandidateRect(index);
		if (rc != null) {
			mScrollView.requestChildRectangleOnScreen(mCnvCandView, rc, false);
		}
	}
}
