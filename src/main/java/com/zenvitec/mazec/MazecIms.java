/*
 * Owns one recognition context for the current input language; reloadLanguageResource rebuilds it,
 * and recognize reads it under the object's lock. recognize recognises the strokes, keeps a clone
 * of them and converts the recognised text. Both this path and the re-edit path through
 * onUpdateSelection end by firing onConvertResultUpdated. commitCandidate writes the choice to the
 * editor, feeds the stroke orders back to the recognizer and calls clearContents, which fires
 * onContentsCleared. mReedit records whether the shown candidates came from a selection, so that
 * collapsing the selection can drop them.
 */
package com.zenvitec.mazec;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.ui.MazecInputView;
import com.zenvitec.mazec.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The handwriting input method service. Strokes written on the input view are recognised in the
 * input language's recognition context, converted into candidates and fired to the listeners; a
 * chosen candidate is committed to the editor. Text selected in the editor is converted for
 * re-editing.
 */
public class MazecIms extends InputMethodService {
	/** Character filter passed to the recognizer: no filtering. */
	private static final int FILTER_ALL = 0;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this service, so an
	 * older instance's destroy does not clear a newer one.
	 */
	private static MazecIms mInstance = null;
	private static long mNextHandle = 1;			///< handles of the recognition and exec contexts

	private ArrayList<MazecEventListener> mListeners = new ArrayList<MazecEventListener>();
	private Handler mHandler;
	private RACExecContext mExecContext;
	private HwRecognitionContext mRecogContext = null;
	private String mRecogLang = null;				///< the language of mRecogContext
	private MazecInputView mInputView = null;
	private HwStrokes mStrokes = null;				///< the strokes mHwrResult was made from
	private HwRecognitionResult mHwrResult = null;
	private boolean mReedit = false;

	public static MazecIms getInstance() {
		return mInstance;
	}

	/**
	 * Shared by all instances and synchronized, so every context gets a distinct handle, counting
	 * up from 1.
	 */
	private static synchronized long allocHandle() {
		return mNextHandle++;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Bound to the main looper so that reloadLanguageResource can post its view refresh from
		// any thread.
		mHandler = new Handler(Looper.getMainLooper());
		mExecContext = new RACExecContext(allocHandle());

		// Runs before reloadLanguageResource, which reads the input language to build the first
		// context.
		LangResouceManager.getInstance(this).checkInitialLanguages();
		reloadLanguageResource();

		// The purchase check and then the start-up dictionary check wait on the network, so they
		// run off the main thread, in that order.
		final NtDownloadManagerForMazecDic dlManager = new NtDownloadManagerForMazecDic(this);
		new Thread(new Runnable() {
			public void run() {
				PurchaseManager.getInstance().checkPurchaseInfomation(MazecIms.this);
				dlManager.dictionaryUpdateCheckOnStartup(null);
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		if (mInputView != null) {
			mInputView.release();
		}
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateInputView() {
		// A view from an earlier call is released before it is replaced, and the new view gets the
		// current language button.
		if (mInputView != null) {
			mInputView.release();
		}
		mInputView = MazecInputView.create(this);
		updateLanguageButton();
		return mInputView;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		// Strokes and candidates left over from the previous editor are dropped before the view
		// starts.
		clearContents();
		if (mInputView != null) {
			mInputView.onStarting();
		}
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		if (mInputView != null) {
			mInputView.closeCandidatesPopup();
		}
		super.onFinishInputView(finishingInput);
	}

	/**
	 * A selection in the editor starts re-editing it; the selection collapsing ends it.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		// A non-empty selection is converted with list type 1324; an empty or unreadable selection
		// changes nothing.
		if (newSelStart != newSelEnd) {
			InputConnection ic = getCurrentInputConnection();
			CharSequence sel = ic != null ? ic.getSelectedText(0) : null;
			if (sel != null && sel.length() > 0) {
				clearContents();
				mReedit = true;
				convert(sel.toString(), 1324);
			}
		} else if (mReedit) {
			// Only re-edit candidates are dropped when the selection collapses; an ordinary cursor
			// move leaves strokes being written alone.
			clearContents();
		}
	}

	public String getLangDicDir() {
		return MazecConfig.getLanguageBaseDirectory(this).getAbsolutePath();
	}

	public String getInputLanguage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getString(MazecConfig.PREF_KEY_INPUT_LANGUAGE, MazecConfig.DEFAULT_LANG);
	}

	/**
	 * Releases the recognition context when it is the language's.
	 * @return true when it was released
	 */
	public synchronized boolean freeLanguageResource(String lang) {
		// The lock keeps recognize from taking a context while it is being released; afterwards
		// recognize returns early until reloadLanguageResource runs.
		if (mRecogContext == null || !mRecogLang.equals(lang)) {
			return false;
		}
		mRecogContext.clearStrokes();
		mRecogContext = null;
		mRecogLang = null;
		return true;
	}

	/**
	 * Builds the recognition context of the input language; the contents are cleared and the
	 * language button redrawn on the main thread.
	 */
	public void reloadLanguageResource() {
		synchronized (this) {
			String lang = getInputLanguage();
			// Each reload makes a new context with a fresh handle. The lock is held only for the
			// swap, so recognize sees either the old pair of context and language or the new one.
			HwRecognitionContext ctx = new HwRecognitionContext(allocHandle());
			ctx.setFilter(FILTER_ALL);
			ctx.setWordspacingCoef(LocaleUtil.wordSpaceCoefficientForLanguage(lang, new MazecPreferences(this)));
			mRecogContext = ctx;
			mRecogLang = lang;
		}
		Runnable refresh = new Runnable() {
			public void run() {
				clearContents();
				updateLanguageButton();
			}
		};
		// clearContents fires listeners that update views, so the refresh runs on the main thread,
		// directly when the call is already there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			refresh.run();
		} else {
			mHandler.post(refresh);
		}
	}

	/**
	 * Switches the input language to the next purchased, installed one; with no other, nothing
	 * changes.
	 */
	public void switchToNextLanguage() {
		List<String> langs = LangResouceManager.getInstance(this).getAvailableLanguages(true, true);
		if (langs.isEmpty()) {
			return;
		}
		String current = getInputLanguage();
		// Example: with the list [a, b, c] and current language c, the index is (2 + 1) % 3 = 0,
		// giving a; a current language not in the list gives -1 + 1 = 0, the first language.
		String next = langs.get((langs.indexOf(current) + 1) % langs.size());
		// True when the list holds only the current language, so nothing is saved or reloaded.
		if (next.equals(current)) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(MazecConfig.PREF_KEY_INPUT_LANGUAGE, next).commit();
		reloadLanguageResource();
	}

	private void updateLanguageButton() {
		// Before the view exists, as during onCreate, there is nothing to draw; onCreateInputView
		// sets the button later.
		if (mInputView == null) {
			return;
		}
		try {
			mInputView.setLanguageButtonImage(LocaleUtil.getLanguageButtonImage(getInputLanguage()));
		} catch (IOException e) {
			// the language is not installed (yet)
			Log.w("Mazec", "no language button image", e);
			mInputView.setLanguageButtonImage(null);
		}
	}

	/**
	 * Recognises the strokes written so far and fires their candidates.
	 * @param areaHeight the writing area's height, from which the guidelines are set
	 */
	public void recognize(HwStrokes strokes, int areaHeight) {
		HwRecognitionContext ctx;
		String lang;
		synchronized (this) {
			ctx = mRecogContext;
			lang = mRecogLang;
		}
		// After freeLanguageResource there is no context, so nothing is recognised and the shown
		// candidates stay.
		if (ctx == null) {
			return;
		}
		// Writing new strokes ends re-editing.
		mReedit = false;
		float h = areaHeight;
		// Example: an areaHeight of 300 gives guidelines at 0, 100, 200 and 300, splitting the
		// area into thirds.
		float[] guidelines = { 0.0f, h / 3.0f, h * 2.0f / 3.0f, h };
		HwRecognitionContext.RecognitionParam param = new HwRecognitionContext.RecognitionParam(
				strokes, FILTER_ALL, guidelines,
				LocaleUtil.wordSpaceCoefficientForLanguage(lang, new MazecPreferences(this)),
				null, null, mExecContext);
		mHwrResult = ctx.recognize(param);
		// The clone fixes the strokes this result came from, for commitCandidate, even if the
		// passed strokes change later.
		mStrokes = strokes.clone();
		if (mHwrResult != null) {
			// A null result fires nothing, and mHwrResult is then null, so a later commit teaches
			// the recognizer nothing.
			convert(mHwrResult.getText(), 2314);
		}
	}

	private void convert(String text, int listType) {
		ConvertResult result;
		// A converter is opened and closed for each conversion; without one, the candidates are
		// the text alone.
		ConvertEngine engine = ConvertEngine.createConverter(this, getInputLanguage());
		if (engine == null) {
			result = ConvertEngine.plainResult(text, listType);
		} else {
			try {
				result = engine.convert(text, listType);
			} finally {
				engine.destroy();
			}
		}
		// Iterating over a copy lets a listener add or remove listeners inside its callback.
		for (MazecEventListener l : new ArrayList<MazecEventListener>(mListeners)) {
			l.onConvertResultUpdated(this, result);
		}
	}

	/**
	 * Commits the candidate to the editor (over the selection when re-editing), tells the
	 * recognizer which strokes it was chosen for, and clears the contents.
	 */
	public void commitCandidate(MmjiWord w) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			// commitText replaces the editor's selection, so a re-edit candidate takes the place
			// of the selected text; position 1 puts the cursor after it.
			ic.commitText(w.candidate, 1);
		}
		HwRecognitionContext ctx = mRecogContext;
		// Only candidates from handwriting carry strokes; for re-edited text mHwrResult is null
		// and this step is skipped.
		if (mHwrResult != null && ctx != null) {
			int n = mStrokes.strokeCount();
			long[] orders = new long[n];
			for (int i = 0; i < n; i++) {
				orders[i] = mStrokes.getStroke(i).strokeOrder();
			}
			ctx.setHwCandidateSelection(new HwCandidates(orders), w.candidate);
		}
		// Clearing comes last because it drops mStrokes and mHwrResult, which the steps above use.
		clearContents();
	}

	/**
	 * Drops the strokes, the result and re-editing, and fires onContentsCleared.
	 */
	private void clearContents() {
		HwRecognitionContext ctx = mRecogContext;
		if (ctx != null) {
			ctx.clearStrokes();
		}
		mStrokes = null;
		mHwrResult = null;
		mReedit = false;
		for (MazecEventListener l : new ArrayList<MazecEventListener>(mListeners)) {
			l.onContentsCleared(this);
		}
	}

	public void addMazecEventListener(MazecEventListener l) {
		mListeners.add(l);
	}

	public void removeMazecEventListener(MazecEventListener l) {
		mListeners.remove(l);
	}

	public boolean isInReedit() {
		return mReedit;
	}

	public HwRecognitionResult getHwrResult() {
		return mHwrResult;
	}

	/**
	 * A touch on the input view outside the writing area drops a stroke being written.
	 */
	public void notifyInputViewTouched() {
		if (mInputView != null) {
			mInputView.cancelPendingStroke();
		}
	}
}
