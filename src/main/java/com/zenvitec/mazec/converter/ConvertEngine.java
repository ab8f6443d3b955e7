/*
 * Wraps one SQLite user dictionary per language. createConverter opens or creates the file and its
 * words table, openForReading opens an existing file read-only, and every instance must end with
 * destroy to close the database. convert gathers candidates in a LinkedHashSet, so each first
 * occurrence keeps its place and duplicates drop out. toResult then turns each candidate into a
 * word whose reading is the input.
 */
package com.zenvitec.mazec.converter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.util.LocaleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Converts recognised text into candidates: the input, the words of the language's user dictionary
 * (a SQLite file, table words) read as the input, and the input's own forms.
 */
public class ConvertEngine {
	/** The settings screen stops adding words at this count. */
	public static final int MAX_USER_WORDS = 2000;

	private final String mLang;
	private SQLiteDatabase mDb;

	private ConvertEngine(String lang, SQLiteDatabase db) {
		mLang = lang;
		mDb = db;
	}

	/**
	 * @return the converter of the language, or null when the language has no user dictionary
	 */
	public static ConvertEngine createConverter(Context ctx, String lang) {
		// A null path means the language has no user dictionary, so callers fall back to
		// plainResult or skip the language.
		File dic = MazecConfig.getConvertUserDictionary(ctx, lang);
		if (dic == null) {
			return null;
		}
		dic.getParentFile().mkdirs();
		// Opening creates the file when it is absent, and the table is created if missing, so a
		// new file can be used at once.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dic, null);
		// The primary key on reading and word makes each pair unique, which addWord relies on to
		// ignore a stored pair.
		db.execSQL("CREATE TABLE IF NOT EXISTS words (reading TEXT NOT NULL, word TEXT NOT NULL, PRIMARY KEY (reading, word))");
		return new ConvertEngine(lang, db);
	}

	/**
	 * The language's user dictionary opened for reading only; a file that is no such database is
	 * left as it is and reading it throws.
	 */
	public static ConvertEngine openForReading(Context ctx, String lang) {
		File dic = MazecConfig.getConvertUserDictionary(ctx, lang);
		return new ConvertEngine(lang, SQLiteDatabase.openDatabase(dic.getPath(), null, SQLiteDatabase.OPEN_READONLY,
				new DatabaseErrorHandler() {
					public void onCorruption(SQLiteDatabase db) {
					}
				}));
	}

	public MmjiWord[] userWords() {
		return query(null);
	}

	public boolean addWord(String reading, String word) {
		// Example: with 2000 words stored, every new word is refused, even one that is already
		// stored; the count reads the whole table on each call.
		if (reading == null || word == null || reading.length() == 0 || word.length() == 0
				|| userWords().length >= MAX_USER_WORDS) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("reading", reading);
		values.put("word", word);
		// For a pair already stored the insert is ignored and returns -1, so addWord returns false
		// for it.
		return mDb.insertWithOnConflict("words", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * The input first, then the user words read as the input, then the input's other forms.
	 */
	public ConvertResult convert(String input, int listType) {
		Set<String> words = new LinkedHashSet<String>();
		words.add(input);
		// Only user words whose reading equals the input exactly are added, in the order they were
		// stored.
		for (MmjiWord w : query(input)) {
			words.add(w.candidate);
		}
		if (LocaleUtil.isLatinLanguage(mLang)) {
			// Locale.ROOT keeps the case mapping the same whatever the device locale.
			Locale locale = Locale.ROOT;
			// Example: "hello" gives hello, any user words, then Hello and HELLO; the lower-case
			// form equals the input and drops out.
			words.add(input.substring(0, 1).toUpperCase(locale) + input.substring(1));
			words.add(input.toUpperCase(locale));
			words.add(input.toLowerCase(locale));
		} else {
			// The first call moves hiragana in its range to katakana, the second moves katakana to
			// hiragana, and other characters are kept. So "かな" gives カナ, and the second form
			// equals the input and drops out.
			words.add(shiftKana(input, 'ぁ', 'ゖ', 'ァ' - 'ぁ'));
			words.add(shiftKana(input, 'ァ', 'ヶ', 'ぁ' - 'ァ'));
		}
		return toResult(input, words, listType);
	}

	/** The input alone, for a language without a converter. */
	public static ConvertResult plainResult(String input, int listType) {
		Set<String> words = new LinkedHashSet<String>();
		words.add(input);
		return toResult(input, words, listType);
	}

	public void destroy() {
		// A second call does nothing, since mDb is cleared after closing.
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	private MmjiWord[] query(String reading) {
		Cursor c = reading == null
				? mDb.rawQuery("SELECT reading, word FROM words ORDER BY rowid", null)
				: mDb.rawQuery("SELECT reading, word FROM words WHERE reading = ? ORDER BY rowid", new String[] { reading });
		List<MmjiWord> list = new ArrayList<MmjiWord>();
		try {
			while (c.moveToNext()) {
				list.add(new MmjiWord(c.getString(0), c.getString(1), 0));
			}
		} finally {
			c.close();
		}
		return list.toArray(new MmjiWord[list.size()]);
	}

	private static String shiftKana(String text, char first, char last, int shift) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			sb.append(first <= ch && ch <= last ? (char) (ch + shift) : ch);
		}
		return sb.toString();
	}

	/**
	 * Every candidate takes the input as its reading, whatever its source.
	 */
	private static ConvertResult toResult(String input, Set<String> words, int listType) {
		List<MmjiWord> list = new ArrayList<MmjiWord>();
		for (String w : words) {
			list.add(new MmjiWord(input, w, 0));
		}
		return new ConvertResult(listType, list.toArray(new MmjiWord[list.size()]));
	}
}
