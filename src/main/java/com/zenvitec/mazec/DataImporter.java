/*
 * Runs the import as one AsyncTask. doInBackground takes the preferences, then the user words,
 * then the learned words, and reports each step's start and result through publishProgress, so the
 * listener hears every status on the UI thread. The three import methods share only the two
 * contexts and the listener. Each catches its own failures and turns them into an error code, so a
 * failing step never stops the next. The user dictionary result combines the word and learning
 * results, and STATUS_FINISHED always comes last with ERR_NONE, whatever the steps returned.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Imports another installed application's data into this one: its default preferences, its user
 * words (ConvertEngine user dictionaries) and its learned words (copies of the recognition learning
 * dictionary files). The work runs off the UI thread; statusChanged is called on the UI thread with
 * 0, 10, 11, 20, 200, 201, 210, 211, 21 and 1000, in that order. err is 0 on success.
 */
public class DataImporter {

	public static final int STATUS_START = 0 ;
	public static final int STATUS_PREFERENCE_START = 10 ;
	public static final int STATUS_PREFERENCE_FINISHED = 11 ;
	public static final int STATUS_USER_DICT_START = 20 ;
	public static final int STATUS_USER_DICT_FINISHED = 21 ;
	public static final int STATUS_USER_WORDS_START = 200 ;
	public static final int STATUS_USER_WORDS_FINISHED = 201 ;
	public static final int STATUS_LEARNED_WORDS_START = 210 ;
	public static final int STATUS_LEARNED_WORDS_FINISHED = 211 ;
	public static final int STATUS_FINISHED = 1000 ;

	public static final int ERR_NONE = 0 ;
	public static final int ERR_PREFERENCE = -11 ;
	public static final int ERR_USER_WORDS = -201 ;
	public static final int ERR_USER_WORDS_PARTIAL = -202 ;
	public static final int ERR_LEARNED_WORDS = -211 ;

	/**
	 * Preference keys (prefixes) holding this application's own purchase and dictionary update
	 * records; they are not taken from the other application.
	 */
	private static final String[] OWN_RECORD_KEYS = {
		MazecConfig.PURCHASE_PRODUCT_PREFIX,
		MazecConfig.SYNC_PURCHASE_PRODUCT_PREFIX,
		MazecConfig.DEV_AUTO_RESTORE_PRODUCTS,
		MazecConfig.DEV_RESTORE_PRODUCTS_PREFIX,
		MazecConfig.UPDATE_DIC_PREFIX,
		MazecConfig.UPDATE_CHECKED_DATE,
	} ;

	/**
	 * Import status listener, called on the UI thread.
	 */
	public interface StatusListener {
		public void statusChanged(int status, int err) ;
	}

	/**
	 * The source of the import, which is only read from; mCtx is the context that gets written to.
	 */
	private final Context mOtherCtx ;
	private final Context mCtx ;
	private final StatusListener mListener ;

	/**
	 * @param otherApp context of the application to import from
	 * @param ctx this application's context
	 * @param listener status listener
	 */
	public DataImporter(Context otherApp, Context ctx, StatusListener listener) {
		mOtherCtx = otherApp ;
		mCtx = ctx ;
		mListener = listener ;
	}

	/**
	 * Starts the import in the background.
	 */
	public void start() {
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				report(STATUS_START, ERR_NONE) ;

				report(STATUS_PREFERENCE_START, ERR_NONE) ;
				report(STATUS_PREFERENCE_FINISHED, importPreferences()) ;

				report(STATUS_USER_DICT_START, ERR_NONE) ;
				report(STATUS_USER_WORDS_START, ERR_NONE) ;
				int errWords = importUserWords() ;
				report(STATUS_USER_WORDS_FINISHED, errWords) ;
				report(STATUS_LEARNED_WORDS_START, ERR_NONE) ;
				int errLearned = importLearnedWords() ;
				report(STATUS_LEARNED_WORDS_FINISHED, errLearned) ;
				// The user dictionary step fails when either part did not go in completely.
				report(STATUS_USER_DICT_FINISHED, ( errWords != ERR_NONE ) ? errWords : errLearned) ;
				return null ;
			}
			// Packs status and error into one progress update; onProgressUpdate unpacks them as
			// values[0] and values[1].
			private void report(int status, int err) {
				publishProgress(status, err) ;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				mListener.statusChanged(values[0], values[1]) ;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Sent after the last progress update, always with ERR_NONE; a step's failure
				// shows only in that step's own status.
				mListener.statusChanged(STATUS_FINISHED, ERR_NONE) ;
			}
		}.execute() ;
	}

	/**
	 * Copies the other application's default preferences, except this application's own records.
	 */
	private int importPreferences() {
		try {
			// The other application's preferences are read whole; the editor is never cleared, so
			// keys that this application has and the other lacks keep their values.
			Map<String, ?> values = PreferenceManager.getDefaultSharedPreferences(mOtherCtx).getAll() ;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCtx).edit() ;
			for ( Map.Entry<String, ?> e : values.entrySet() ) {
				String key = e.getKey() ;
				Object v = e.getValue() ;
				// A key is skipped when it starts with any OWN_RECORD_KEYS entry, so this
				// application's purchase and update records are kept.
				if ( isOwnRecordKey(key) ) {
					continue ;
				}
				if ( v instanceof Boolean ) {
					editor.putBoolean(key, (Boolean)v) ;
				} else if ( v instanceof Integer ) {
					editor.putInt(key, (Integer)v) ;
				} else if ( v instanceof Long ) {
					editor.putLong(key, (Long)v) ;
				} else if ( v instanceof Float ) {
					editor.putFloat(key, (Float)v) ;
				} else if ( v instanceof String ) {
					editor.putString(key, (String)v) ;
				} else if ( v instanceof Set ) {
					@SuppressWarnings("unchecked")
					Set<String> set = (Set<String>)v ;
					editor.putStringSet(key, set) ;
				}
			}
			// commit writes synchronously; a false result, like any exception, gives
			// ERR_PREFERENCE.
			return editor.commit() ? ERR_NONE : ERR_PREFERENCE ;
		} catch (Exception e) {
			Log.w("Mazec", "cannot import preferences", e) ;
			return ERR_PREFERENCE ;
		}
	}

	/**
	 * A prefix test: an entry matches the key equal to it and every longer key that begins with
	 * it.
	 */
	private static boolean isOwnRecordKey(String key) {
		for ( String k : OWN_RECORD_KEYS ) {
			if ( key.startsWith(k) ) {
				return true ;
			}
		}
		return false ;
	}

	/**
	 * Adds the other application's user words to this application's user dictionaries, reading the
	 * other's without writing to them. A word this application already holds counts as imported.
	 * @return ERR_NONE when every word went in, ERR_USER_WORDS_PARTIAL when only some did
	 */
	private int importUserWords() {
		int total = 0 ;
		int imported = 0 ;
		boolean failed = false ;
		try {
			// Languages come from this application's list, so a language that only the other
			// application holds is not imported.
			for ( String lang : LangResouceManager.getInstance(mCtx).getAvailableLanguages(false, false) ) {
				// Opening a dictionary creates its file, so only an existing one is opened.
				File srcFile = MazecConfig.getConvertUserDictionary(mOtherCtx, lang) ;
				if ( srcFile == null || !srcFile.exists() ) {
					continue ;
				}
				ConvertEngine src = ConvertEngine.openForReading(mOtherCtx, lang) ;
				MmjiWord[] words ;
				try {
					words = src.userWords() ;
				} finally {
					src.destroy() ;
				}
				// A language with no words adds nothing to total, so when no language has words
				// the result is ERR_NONE.
				if ( words.length == 0 ) {
					continue ;
				}
				total += words.length ;
				ConvertEngine dst = ConvertEngine.createConverter(mCtx, lang) ;
				// Without a converter the words stay counted in total but none go in, which makes
				// the result partial or failed.
				if ( dst == null ) {
					continue ;
				}
				try {
					Set<String> held = new HashSet<String>() ;
					for ( MmjiWord w : dst.userWords() ) {
						// Reading and candidate joined by a tab form the duplicate key; a pair
						// that is already present counts as imported without calling addWord.
						held.add(w.reading + "\t" + w.candidate) ;
					}
					for ( MmjiWord w : words ) {
						String key = w.reading + "\t" + w.candidate ;
						// addWord returns false for an empty value, at
						// ConvertEngine.MAX_USER_WORDS, or for a stored pair; such words are not
						// counted.
						if ( held.contains(key) || dst.addWord(w.reading, w.candidate) ) {
							held.add(key) ;
							imported++ ;
						}
					}
				} finally {
					dst.destroy() ;
				}
			}
		} catch (Exception e) {
			Log.w("Mazec", "cannot import user words", e) ;
			failed = true ;
		}
		// Example: 10 words in all, 4 already held and 6 added, gives ERR_NONE. With 4 held and 2
		// added, 6 of 10 go in, which gives ERR_USER_WORDS_PARTIAL. With 0 of 10, or an exception
		// before any word, the result is ERR_USER_WORDS.
		if ( imported == total && !failed ) {
			return ERR_NONE ;
		}
		return ( imported > 0 ) ? ERR_USER_WORDS_PARTIAL : ERR_USER_WORDS ;
	}

	/**
	 * Copies the other application's recognition learning dictionaries over this application's.
	 */
	private int importLearnedWords() {
		try {
			// Both files are copied per language; an IOException stops at that language, and the
			// languages already copied stay in place.
			for ( String lang : LangResouceManager.getInstance(mCtx).getAvailableLanguages(false, false) ) {
				copyIfExists(MazecConfig.getRecognitionImplicitLearningDictionary(mOtherCtx, lang),
						MazecConfig.getRecognitionImplicitLearningDictionary(mCtx, lang)) ;
				copyIfExists(MazecConfig.getRecognitionExplicitLearningDictionary(mOtherCtx, lang),
						MazecConfig.getRecognitionExplicitLearningDictionary(mCtx, lang)) ;
			}
			return ERR_NONE ;
		} catch (IOException e) {
			Log.w("Mazec", "cannot import learned words", e) ;
			return ERR_LEARNED_WORDS ;
		}
	}

	private static void copyIfExists(File src, File dest) throws IOException {
		// A missing source leaves this application's file as it is rather than deleting it.
		if ( src == null || dest == null || !src.exists() ) {
			return ;
		}
		FileUtil.copy(src, dest) ;
	}
}
