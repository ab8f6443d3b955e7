/*
 * Reports and clears one language's recognition learning files; instances come only from create.
 * getLearnCharNumber counts the non-blank lines of each file and pairs each count with
 * MazecConfig's limit. It then hands all four numbers to every receiver, synchronously on the
 * caller's thread. clear deletes both files. dispose drops the receivers and the context, after
 * which getLearnCharNumber does nothing and clear returns false.
 */
package com.zenvitec.mazec;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The recognition learning dictionaries of one language: the implicit and explicit learning files
 * MazecConfig names, read as UTF-8 text with one learned entry per line (blank lines are no
 * entry). A missing file holds no entry. Results are answered through the added receivers.
 */
public class RecognitionUserDictionary {

    /**
     * Receives the results of RecognitionUserDictionary requests.
     */
    public interface ResultReceiver {
        public void getLearnCharNumberResult(RecognitionUserDictionary sender,
                int implicitCountInDictionary, int implicitCountInCreaterMaximum,
                int explicitCountInDictionary, int explicitCountInCreaterMaximum);
    }

    private final String mLanguage;
    /**
     * Not final, because dispose sets it to null, and every request checks for that first.
     */
    private Context mContext;
    private final List<ResultReceiver> mReceivers = new ArrayList<ResultReceiver>();

    private RecognitionUserDictionary(String lang, Context context) {
        mLanguage = lang;
        mContext = context;
    }

    /**
     * 指定言語の認識学習辞書を作成する
     *
     * @param lang	言語（ja_JPなど）
     * @param context	コンテキスト
     */
    public static RecognitionUserDictionary create(String lang, Context context) {
        return new RecognitionUserDictionary(lang, context);
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void addResultReceiver(ResultReceiver receiver) {
        // A null receiver is ignored; a receiver added twice is called twice.
        if (receiver != null) {
            mReceivers.add(receiver);
        }
    }

    /**
     * 学習文字数を取得し、レシーバーに返す。dispose 後は何もしない。
     */
    public void getLearnCharNumber() {
        if (mContext == null) {
            return;
        }
        int implicitCount = countEntries(MazecConfig.getRecognitionImplicitLearningDictionary(mContext, mLanguage));
        int implicitMax = MazecConfig.getRecognitionImplicitLearningLimit(mLanguage);
        int explicitCount = countEntries(MazecConfig.getRecognitionExplicitLearningDictionary(mContext, mLanguage));
        int explicitMax = MazecConfig.getRecognitionExplicitLearningLimit(mLanguage);
        // A copy of the list lets a receiver add receivers while it is being called.
        for (ResultReceiver receiver : new ArrayList<ResultReceiver>(mReceivers)) {
            receiver.getLearnCharNumberResult(this, implicitCount, implicitMax, explicitCount, explicitMax);
        }
    }

    /**
     * 暗黙・明示の学習辞書を消去する。
     *
     * @return true: 両方の辞書が無くなった
     */
    public boolean clear() {
        if (mContext == null) {
            return false;
        }
        boolean res = deleteFile(MazecConfig.getRecognitionImplicitLearningDictionary(mContext, mLanguage));
        // &= evaluates both deletions, so the explicit file is deleted even when the implicit one
        // could not be.
        res &= deleteFile(MazecConfig.getRecognitionExplicitLearningDictionary(mContext, mLanguage));
        return res;
    }

    public void dispose() {
        mReceivers.clear();
        mContext = null;
    }

    private static boolean deleteFile(File f) {
        // A null path or a missing file counts as already gone, so clear reports true for a
        // language with no learning files.
        return f == null || !f.exists() || f.delete();
    }

    private static int countEntries(File f) {
        int count = 0;
        if (f != null && f.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Example: a file holding "a", an empty line and "b" counts 2.
                        if (line.length() > 0) {
                            count++;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A read error is logged, and the lines counted before it are returned as the
                // count.
                android.util.Log.w("Mazec", "cannot read recognition learning dictionary", e);
            }
        }
        return count;
    }
}
