/*
 * Classifies locale codes such as "ja_JP" and builds a language button bitmap. isCJKLanguage
 * matches four exact codes, and isLatinLanguage treats any other non-null code as Latin.
 * wordSpaceCoefficientForLanguage uses both checks to pick a spacing factor.
 * getLanguageButtonImage draws a per-language symbol file from the input method's dictionary
 * directory onto a shared frame drawable.
 */
package com.zenvitec.mazec.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocaleUtil {
	
	/**
	 * A null code is neither Latin nor CJK, while any unlisted code, such as "fr_FR", counts as
	 * Latin.
	 */
	public static boolean isLatinLanguage(String language) {
		return (language != null && !isCJKLanguage(language));
	}
	
	// 呼び出し./LocaleUtil.isLatinLanguage
	public static boolean isCJKLanguage(String language) {
		boolean isCJK = false;
		
		if (language != null) {
			// Matching is exact and case-sensitive, so "ja" or "ja-JP" is not CJK.
			if (language.equals("ja_JP")) {
				isCJK = true;
			} else if (language.equals("zh_CN")) {
				isCJK = true;
			} else if (language.equals("zh_TW")) {
				isCJK = true;
			} else if (language.equals("ko_KR")) {
				isCJK = true;
			}
		}
		
		return isCJK;
	}
	
	// 呼び出し./LocaleUtil.wordSpaceCoefficientForLanguage
	public static boolean isUsingWordSpaceOnConcatenationInLanguage(String language) {
		boolean doEn = false;
		
		if (language != null) {
			if (language.equals("ko_KR")) { // 韓国語だけ対応
				doEn = true;
			}
		}
		
		return doEn;
	}
	
	public static float wordSpaceCoefficientForLanguage(String language, MazecPreferences mp) {
		float wscf = 0.0f;
		
		// Latin codes take the user preference, or 0 when mp is null; Korean gets 2/3; the other
		// CJK codes and null get 0.
		if (LocaleUtil.isLatinLanguage(language)) {
			wscf = (mp != null? mp.wordspacingCoef : 0.0f);
		} else if (isUsingWordSpaceOnConcatenationInLanguage(language)) {
			wscf = 2.0f / 3.0f;
		}
		
		return wscf;
	}
	
	// 言語アイコンを返す
	public static Bitmap getLanguageButtonImage(String langName) throws IOException {
    	MazecIms ims = MazecIms.getInstance();

    	Resources res = ims.getResources();
    	Bitmap bmpPlate = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.pen_preview_frame"));
		// The frame's size fixes the size of the returned bitmap.
		int w = bmpPlate.getWidth();
		int h = bmpPlate.getHeight();

    	// 言語リソース読み込み
		StringBuilder imgPathBuilder =  new StringBuilder(ims.getLangDicDir()).
				append(File.separator).
				append(langName).
				append(File.separator).
				append("images").
				append(File.separator).
				append("lang_symbol@2x.png");
		File f = new File(imgPathBuilder.toString());

    	// The stream opens before the try, so a missing file throws FileNotFoundException with
    	// nothing to close; once opened, the finally closes it even if decoding or drawing fails.
    	FileInputStream is = new FileInputStream(f);
    	Bitmap bmpSymbol = null;
    	Bitmap bmpLangButton = null;
    	try {
    		bmpSymbol = BitmapFactory.decodeStream(is);
    		bmpLangButton = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        	Canvas canvas = new Canvas(bmpLangButton);
        	
        	// キャンバス全面に外枠画像をセット
        	canvas.drawBitmap(
        			bmpPlate, // img
        			null, // from coord
        			new Rect(0, 0, w, h), // to coord
        			null); // paint
    		
        	// 外枠にシンボルを乗せる
        	int gap = (int) (w / 8.0f + 0.5f);
        	// Insets are one eighth of each side, rounded; a 100x60 frame gives gap 13 and gaph 8,
        	// so the symbol is scaled into the central 74x44 area.
        	int gaph = (int) (h / 8.0f + 0.5f);
        	canvas.drawBitmap(
        			bmpSymbol,
        			null,
        			new Rect(gap, gaph, w - gap, h - gaph),
        			null);
    	} finally {
    		is.close();
    	}

    	return bmpLangButton;
    }
}
