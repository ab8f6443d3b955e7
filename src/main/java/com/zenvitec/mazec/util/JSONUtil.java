/*
 * Reads a JSON object from a file or a stream and turns a JSON object into a Map. The file form
 * opens and closes the stream and hands it to the stream form, which buffers all bytes before
 * decoding them as UTF-8 and parsing.
 */
package com.zenvitec.mazec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON の読み込みと Map への変換
 */
public class JSONUtil {

	/**
	 * ファイルを UTF-8 の JSON オブジェクトとして読み込みます。
	 */
	public static JSONObject load(File file) throws IOException, JSONException {
		InputStream is = new FileInputStream(file) ;
		try {
			return load(is) ;
		}
		finally {
			is.close() ;
		}
	}

	/**
	 * ストリームを最後まで読み、JSON オブジェクトとして解析します。ストリームは閉じません。
	 */
	public static JSONObject load(InputStream is) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		byte[] buf = new byte[4096] ;
		int len ;
		while ( ( len = is.read(buf) ) > 0 ) {
			out.write(buf, 0, len) ;
		}
		// Decoding happens only after every byte is read, so a multi-byte character split across
		// two reads is still decoded whole.
		return new JSONObject(out.toString("UTF-8")) ;
	}

	/**
	 * JSON オブジェクトを Map に変換します。入れ子のオブジェクトは Map、配列は List になります。
	 */
	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException {
		return LbInAppPurchaseUtils.createMapFromJson(json) ;
	}
}
