/*
 * Unpacks a language package into a new working directory in the cache and returns it, and the
 * caller owns that directory. A directory package is copied entry by entry, and anything else is
 * read as a zip file. On an IOException the working directory is deleted before the exception is
 * rethrown, so a failure leaves no directory behind.
 */
package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 言語パッケージの展開
 */
public class ZipUtil {

	/**
	 * 言語パッケージ (zip ファイルまたはディレクトリ) を新しい作業ディレクトリに展開します。
	 * @param ctx Android Context
	 * @param packageFile 言語パッケージファイルまたはディレクトリ
	 * @return 展開先の作業ディレクトリ (呼び出し側で削除します)
	 */
	public static File unzip(Context ctx, File packageFile) throws IOException {
		File workDir = FileUtil.createWorkingDirectory(ctx) ;
		try {
			if ( packageFile.isDirectory() ) {
				// A folder package is copied, so the caller's folder stays as it was.
				for ( File f : packageFile.listFiles() ) {
					FileUtil.copy(f, new File(workDir, f.getName())) ;
				}
			}
			else {
				unzipFile(packageFile, workDir) ;
			}
		}
		catch ( IOException e ) {
			FileUtil.delete(workDir) ;
			throw e ;
		}
		return workDir ;
	}

	private static void unzipFile(File zip, File destDir) throws IOException {
		ZipFile zf = new ZipFile(zip) ;
		try {
			for ( Enumeration<? extends ZipEntry> en = zf.entries() ; en.hasMoreElements() ; ) {
				ZipEntry entry = en.nextElement() ;
				// A file entry may come before its directory entry, and FileUtil.copy creates any
				// missing parent directories.
				File dest = new File(destDir, entry.getName()) ;
				if ( entry.isDirectory() ) {
					if ( !dest.isDirectory() && !dest.mkdirs() ) {
						throw new IOException("cannot create directory: " + dest) ;
					}
				}
				else {
					InputStream is = zf.getInputStream(entry) ;
					try {
						FileUtil.copy(is, dest) ;
					}
					finally {
						is.close() ;
					}
				}
			}
		}
		finally {
			zf.close() ;
		}
	}
}
