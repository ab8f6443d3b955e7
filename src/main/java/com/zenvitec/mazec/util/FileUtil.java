/*
 * Helpers that make a fresh working directory in the cache and recursively move, copy and delete
 * files and directories. copy walks directories and writes each file through the stream copy,
 * which creates missing parent directories. move tries a rename first and falls back to copying
 * and then deleting.
 */
package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイル操作ユーティリティ
 */
public class FileUtil {

	/**
	 * アプリのキャッシュディレクトリに新しい空の作業ディレクトリを作成します。
	 * @param ctx Android Context
	 * @return 作業ディレクトリ
	 */
	public static File createWorkingDirectory(Context ctx) throws IOException {
		// createTempFile reserves a unique name; the file is replaced by a directory of that name.
		File dir = File.createTempFile("work", "", ctx.getCacheDir()) ;
		if ( !dir.delete() || !dir.mkdir() ) {
			throw new IOException("cannot create working directory: " + dir) ;
		}
		return dir ;
	}

	/**
	 * ファイルまたはディレクトリを移動します。移動先が存在する場合は置き換えます。
	 * @return 移動できた場合 true
	 */
	public static boolean move(Context ctx, File src, File dest) throws IOException {
		// The destination, a file or a whole tree, is removed first, so afterwards it holds only
		// what came from the source.
		delete(dest) ;
		if ( !src.renameTo(dest) ) {
			// Another file system: copy, then remove the source.
			copy(src, dest) ;
			delete(src) ;
		}
		return true ;
	}

	/**
	 * ファイルまたはディレクトリを中身ごと削除します。
	 */
	public static void delete(File f) {
		// Children are deleted before their directory, since a directory must be empty to be
		// removed. Failures are ignored, so a partly deleted tree can remain.
		if ( f.isDirectory() ) {
			File[] children = f.listFiles() ;
			if ( children != null ) {
				for ( File c : children ) {
					delete(c) ;
				}
			}
		}
		f.delete() ;
	}

	/**
	 * ファイルまたはディレクトリを再帰的にコピーします。
	 */
	public static void copy(File src, File dest) throws IOException {
		if ( src.isDirectory() ) {
			// An existing destination directory is reused, so files already in it that are not in
			// the source stay.
			if ( !dest.isDirectory() && !dest.mkdirs() ) {
				throw new IOException("cannot create directory: " + dest) ;
			}
			for ( File c : src.listFiles() ) {
				copy(c, new File(dest, c.getName())) ;
			}
		}
		else {
			InputStream is = new FileInputStream(src) ;
			try {
				copy(is, dest) ;
			}
			finally {
				is.close() ;
			}
		}
	}

	/**
	 * ストリームの内容をファイルに書き出します。親ディレクトリは必要に応じて作成します。
	 */
	static void copy(InputStream is, File dest) throws IOException {
		File parent = dest.getParentFile() ;
		if ( parent != null && !parent.isDirectory() && !parent.mkdirs() ) {
			throw new IOException("cannot create directory: " + parent) ;
		}
		OutputStream os = new FileOutputStream(dest) ;
		try {
			byte[] buf = new byte[8192] ;
			int len ;
			// Copies in 8 KB chunks until read reports no more bytes.
			while ( ( len = is.read(buf) ) > 0 ) {
				os.write(buf, 0, len) ;
			}
		}
		finally {
			os.close() ;
		}
	}
}
