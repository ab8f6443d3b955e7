/*
 * Builds the IME's input view from its layout and connects its parts. The candidates bar reports
 * selections and result updates here, the writing area feeds strokes to the IME, and the language
 * button switches language. create inflates the view and then runs init, which must happen before
 * any other call, and release undoes init's registrations. The latest conversion result and
 * current candidate index are kept so a popup of all candidates can be opened on request, and a
 * word picked in the popup is committed when the popup is dismissed.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

/**
 * The IME's input view: the candidates bar over the writing area and the language button. It wires
 * the bar to the IME and opens the candidates popup for the bar's more button.
 */
public class MazecInputView extends LinearLayout implements CnvCandidatesBar.Listener {
	private MazecIms mIms;
	private CnvCandidatesBar mCandsBar;
	private HwWritingView mWritingArea;
	private ImageView mLangButton;
	private CnvCandidatesPopupWindow mPopup = null;
	private ConvertResult mCnvResult = null;
	/**
	 * -1 means no current candidate. Otherwise it holds the index the bar last reported, which is
	 * handed to the popup when it opens.
	 */
	private int mCurCandIndex = -1;

	public MazecInputView(Context context) {
		super(context);
	}

	public MazecInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflates the input view for the IME and sets its parts going.
	 */
	public static MazecInputView create(MazecIms ims) {
		MazecInputView view = (MazecInputView)ims.getLayoutInflater().inflate(RHelper.getResource("layout.mazec_input_view"), null);
		view.init(ims);
		return view;
	}

	private void init(final MazecIms ims) {
		mIms = ims;
		mCandsBar = (CnvCandidatesBar)findViewById(RHelper.getResource("id.cnv_candidates_bar"));
		mCandsBar.init(ims);
		mCandsBar.registerAsLister(ims);
		mCandsBar.setListener(this);
		mWritingArea = (HwWritingView)findViewById(RHelper.getResource("id.writing_area"));
		mWritingArea.init(ims);
		mLangButton = (ImageView)findViewById(RHelper.getResource("id.lang_button"));
		mLangButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ims.switchToNextLanguage();
			}
		});
	}

	/** Undoes init's registrations with the IME. */
	public void release() {
		closeCandidatesPopup();
		mCandsBar.unregisterFromLister(mIms);
		mWritingArea.release(mIms);
	}

	/** Empties the bar when input starts. */
	public void onStarting() {
		closeCandidatesPopup();
		mCandsBar.onStarting();
	}

	public void setLanguageButtonImage(Bitmap bmp) {
		mLangButton.setImageBitmap(bmp);
	}

	/**
	 * Drops a stroke being written when another part of the input view is touched.
	 */
	public void cancelPendingStroke() {
		mWritingArea.cancelStroke();
	}

	public void closeCandidatesPopup() {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	//
	// CnvCandidatesBar.Listener
	//
	@Override
	public void onSelect(MmjiWord w) {
		mIms.commitCandidate(w);
	}

	@Override
	public void onCurrentCandidateChanged(int candIndex) {
		mCurCandIndex = candIndex;
	}

	@Override
	public void onConvertResultUpdate(ConvertResult cnvResult) {
		mCnvResult = cnvResult;
		// A fresh result makes its first candidate current
		mCurCandIndex = mCandsBar.hasCurrentCandidate() ? 0 : -1;
	}

	/**
	 * Opens the popup with every candidate; the candidate touched in it is committed when it closes.
	 */
	@Override
	public boolean onRequestCandidatesViewOpen() {
		if (mCnvResult == null || !mCandsBar.hasCandidates()) {
			return false;
		}
		// Any popup already open is dismissed first, so mPopup tracks at most one popup.
		closeCandidatesPopup();
		final CnvCandidatesPopupWindow popup = new CnvCandidatesPopupWindow(mIms);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// The identity check stops a late dismiss of an older popup from clearing the
				// field after a newer popup has replaced it.
				if (mPopup == popup) {
					mPopup = null;
				}
				// The touched word is committed on every kind of dismiss, including the close
				// request that comes from the bar.
				MmjiWord w = popup.getSelectedWord();
				if (w != null) {
					mIms.commitCandidate(w);
				}
			}
		});
		mPopup = popup;
		popup.popup(this, mCnvResult, mIms.isInReedit() ? 1324 : 2314);
		if (!popup.isShowing()) {
			// nothing of the input view is on screen
			mPopup = null;
			return false;
		}
		// The popup starts on the bar's current candidate, so both show the same selection.
		if (mCurCandIndex >= 0) {
			popup.setCurrentCandidateIndex(mCurCandIndex);
		}
		return true;
	}

	@Override
	public boolean onRequestCandidatesViewClose() {
		// Whether a popup was open is read before closing it, because the dismiss listener clears
		// mPopup.
		boolean showing = mPopup != null && mPopup.isShowing();
		closeCandidatesPopup();
		return showing;
	}
}
