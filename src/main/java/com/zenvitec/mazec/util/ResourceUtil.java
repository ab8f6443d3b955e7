/*
 * Copies a directory tree out of the app's assets into a directory on disk, creating directories
 * as it goes. The public method checks that the asset directory lists entries, then recurses
 * through copyAssetEntries, which writes each file with FileUtil.copy.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * アセット操作ユーティリティ
 */
public class ResourceUtil {

	/**
	 * アセットのディレクトリの中身を再帰的に指定ディレクトリへコピーします。
	 * @param ctx Android Context
	 * @param assetDir アセット内のディレクトリ
	 * @param destPath コピー先ディレクトリ
	 */
	public static void copyAssetDirectory(Context ctx, String assetDir, String destPath) throws IOException {
		AssetManager am = ctx.getAssets() ;
		String[] names = am.list(assetDir) ;
		// An asset path that lists no entries is treated as missing, so an empty source fails
		// instead of creating an empty destination.
		if ( names == null || names.length == 0 ) {
			throw new IOException("no asset directory: " + assetDir) ;
		}
		copyAssetEntries(am, assetDir, names, new File(destPath)) ;
	}

	private static void copyAssetEntries(AssetManager am, String assetDir, String[] names, File dest) throws IOException {
		if ( !dest.isDirectory() && !dest.mkdirs() ) {
			throw new IOException("cannot create directory: " + dest) ;
		}
		for ( String name : names ) {
			// Asset paths always use '/', whatever the platform's file separator.
			String path = assetDir + "/" + name ;
			// Asset directories are never empty, so an entry without children is a file.
			String[] children = am.list(path) ;
			if ( children != null && children.length > 0 ) {
				copyAssetEntries(am, path, children, new File(dest, name)) ;
			}
			else {
				InputStream is = am.open(path) ;
				try {
					FileUtil.copy(is, new File(dest, name)) ;
				}
				finally {
					is.close() ;
				}
			}
		}
	}
}
