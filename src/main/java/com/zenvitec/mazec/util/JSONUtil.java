package com.zenvitec.mazec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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
		return new JSONObject(out.toString("UTF-8")) ;
	}

	/**
	 * JSON オブジェクトを Map に変換します。入れ子のオブジェクトは Map、配列は List、null は null になります。
	 */
	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>() ;
		for ( Iterator<String> it = json.keys() ; it.hasNext() ; ) {
			String key = it.next() ;
			map.put(key, toJava(json.get(key))) ;
		}
		return map ;
	}

	private static Object toJava(Object value) throws JSONException {
		if ( value == JSONObject.NULL ) {
			return null ;
		}
		if ( value instanceof JSONObject ) {
			return createMapFromJson((JSONObject)value) ;
		}
		if ( value instanceof JSONArray ) {
			JSONArray array = (JSONArray)value ;
			List<Object> list = new ArrayList<Object>(array.length()) ;
			for ( int i = 0 ; i < array.length() ; i++ ) {
				list.add(toJava(array.get(i))) ;
			}
			return list ;
		}
		return value ;
	}
}
