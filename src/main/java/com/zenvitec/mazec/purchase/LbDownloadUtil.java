/*
 * Downloads one URL on an AsyncTask while the calling thread waits on a monitor until the task
 * reports that it has finished. downloadWithProgressDialog makes a fresh instance, and doDownload
 * starts the inner LbDownloadTask and then blocks. The task's onPostExecute or onCancelled stores
 * the result in the shared m_retMap and wakes the waiter through complatedNotify. The body goes to
 * the given file, or into memory when no file is given or the response is JSON, and progress goes
 * to an optional listener. All tasks share one static cookie store, and helpers for the cache
 * directory and recursive deletion sit alongside.
 */
package com.zenvitec.mazec.purchase;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LbDownloadUtil {

    /**
     * Callbacks for the download: the listener receives the task before it starts and gets
     * progress through onProgressUpdate on the UI thread.
     */
    public static interface ILbDownloadUtilProgress {
        void setCancelableTask(LbDownloadTask task);
        void setProgressBarIndeterminate(boolean isIndeterminate);
        /**
         * writeSize receives the length of the latest chunk, not a running total; maxSize is the
         * Content-Length, or 0 when that header is absent.
         */
        void setProgress(int maxSize, int writeSize);
    }
    
	// 保持用CookieStore
	static CookieStore s_cookieStore = new BasicCookieStore();

	/**
	 * Written by the task's onPostExecute or onCancelled and returned by doDownload; it is null
	 * after cancellation.
	 */
	Map<String, Object> m_retMap;
	/**
	 * Null means the body is kept in memory; the task also sets it to null when the response is
	 * JSON.
	 */
	File m_outputFile;
	ILbDownloadUtilProgress m_progressDlg;
	/**
	 * Monitor shared by doDownload's wait and by complatedNotify; doDownload sets it to this
	 * instance.
	 */
	Object m_lockThread;
	/**
	 * Set in complatedNotify and never reset, so each instance can be waited on only once; the
	 * static entry point makes a new instance per download.
	 */
	boolean m_completed;
	
	protected LbDownloadUtil() {
	}

	
	
	/**
	 * Blocks the calling thread until the task ends, then returns the map with keys contents,
	 * headers, error and errorMessage, or null if the task was cancelled.
	 */
	public static Map<String,Object> downloadWithProgressDialog(String url, File file, ILbDownloadUtilProgress progressDlg) {
		LbDownloadUtil util = new LbDownloadUtil();
		return util.doDownload(url, file, progressDlg);
	}
	
	/**
	 * Example: the header value application/json; charset=UTF-8 matches the mimetype
	 * application/json, because the test is a case-insensitive substring search. Only the first
	 * Content-Type header is examined, and false is returned when there is none.
	 */
	public static boolean checkContentType(Header[] headers, String mimetype) {
		boolean ret = false;
		
		for (Header header: headers) {
			if (header.getName().equalsIgnoreCase("Content-Type")) {
				if (header.getValue().toLowerCase().indexOf(mimetype.toLowerCase()) != -1) {
					ret = true;
				}
				break;
			}
		}
		
		return ret;
	}
	
	
	protected Map<String,Object> doDownload(String url, File file, ILbDownloadUtilProgress progressDlg) {
		m_outputFile = file;
		m_progressDlg = progressDlg;
		m_retMap = null;
		m_lockThread = this;
		
		try {
			final LbDownloadTask downloadTask = new LbDownloadTask();
			if (progressDlg != null) {
				// setUiDownloadProgress on the task can later replace this listener.
				progressDlg.setCancelableTask(downloadTask);
			}

			// The URL is the task's only parameter, read as params[0] in doInBackground.
			NtSysInfoManager.executeAsyncTask(downloadTask, url);
			
			// タスク完了(complatedNotify)まで待機する
			// The task may have finished before the wait starts.
			synchronized (m_lockThread) {
				// Rechecking the flag in a loop also covers spurious wakeups.
				while (!m_completed) {
					m_lockThread.wait();
				}
			}
			
		} catch(Exception e){ 
			// Failures here, including an interrupted wait, are logged, and whatever m_retMap
			// holds, possibly null, is returned.
			CmLog.error(e, "[LbDownloadUtil] doDownload Error.");
		}
		return m_retMap;
	}
	
	/**
	 * Called from onPostExecute and onCancelled. The flag is set under the same lock as the wait,
	 * so the waiter cannot miss it, and the file and listener references are dropped afterwards.
	 */
	protected void complatedNotify(){
		synchronized (m_lockThread) {
			m_completed = true;
			m_lockThread.notify();
			
			m_outputFile = null;
			m_progressDlg = null;
		}
	}
	
	/**
	 * Non-static inner class: it reads and writes the outer instance's m_outputFile, m_progressDlg
	 * and m_retMap.
	 */
	public class LbDownloadTask extends AsyncTask<String, Void, Map<String,Object>> {
		DefaultHttpClient m_http = new DefaultHttpClient();
		HttpRequestBase m_request;
		int m_maxSize;
		/**
		 * Holds the byte count of the most recent chunk only, for example 1024 for a full buffer.
		 */
		int m_downloadSizeDiff;

		
		public LbDownloadTask() {
			HttpParams params = m_http.getParams();
			HttpConnectionParams.setConnectionTimeout(params, (int)LbConstants.TIMEOUT_INTERVAL);
			HttpConnectionParams.setSoTimeout(params, (int)LbConstants.TIMEOUT_INTERVAL);
			
			m_request = null;
			m_maxSize = 0;
			m_downloadSizeDiff = 0;
			
			// The static store is shared by every task, so cookies from one download are sent with
			// later ones.
			m_http.setCookieStore(s_cookieStore);
		}
		
		public void setUiDownloadProgress(ILbDownloadUtilProgress progDialog) {
			m_progressDlg = progDialog;
		}
		
		/**
		 * Synchronized on the task so that two callers do not abort at once. m_http is null
		 * afterwards, so a task can carry out only one request.
		 */
		void connectionAbort() {
			synchronized (this) {
				if (m_request != null) {
					m_request.abort();
				}
				m_request = null;
				
				if (m_http != null) {
					try {
						m_http.getConnectionManager().shutdown();
					} catch (Exception e) { 
						CmLog.error(e, "[DownloadTask] URLConnection request cancel FAILED!!");
					}
				}
				m_http = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Map<String,Object> doInBackground(String... params) {
			CmLog.debug("[LbDownloadTask]doInBackground");
			
			if (isCancelled()) {
				CmLog.debug("[LbDownloadTask]doInBackground: cancelled.");
				return null;
			}

			HttpResponse response = null;
			Header[] headers = null;
			byte[] contents = null;
			// Stays true unless the body is read to its end.
			Boolean error = true;
			String errorMessage = null;

			try {
				try {
					// HTTPリクエスト発行
					m_request = createMethod(params[0]);
					response = m_http.execute(m_request);
				} catch (ClientProtocolException e){
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				} catch (IOException e) { 
					CmLog.error(e, "[DownloadTask] Request FAILED!!");
					errorMessage = e.getMessage();
				}

				// response is null only when execute threw; headers and contents then stay null
				// and error stays true.
				if (response != null) {
					headers = response.getAllHeaders();

					//Content-TypeがJSONなら、m_outputFileをnullして、メモリ保持する。
					if (m_outputFile != null && checkContentType(headers, "application/json")) {
						m_outputFile = null;
					}

					// Content-Lengthの取得
					if (m_outputFile != null) {
						// UI表示用にコンテンツサイズを保持する。
						for (Header header: headers) {
							if (header.getName().equalsIgnoreCase("Content-Length")) {
								// If several Content-Length headers appear, the last one wins;
								// without one, m_maxSize stays 0.
								m_maxSize = Integer.parseInt(header.getValue());
							}
						}
						// The first update reports the size with a chunk length of 0.
						publishProgress();
					}
					
					// Responses with a status below 400 have their body read; for 400 and above
					// the body is skipped, error stays true and errorMessage stays null.
					if (response.getStatusLine().getStatusCode() < 400) {
						// 正常時のみコンテンツ保持
						byte[] buf = new byte[1024];
						InputStream readstream = null;
						OutputStream writestream = null;
						try {
							readstream = response.getEntity().getContent();
							if (m_outputFile == null) {
								writestream = new ByteArrayOutputStream();
							} else {
								writestream = new FileOutputStream(m_outputFile);
							}
							do {
								int len = readstream.read(buf);
								// read returns -1 at end of stream, and only then is the download
								// marked successful.
								if (len <= 0) {
									error = false;
									if (m_outputFile == null) {
										// In file mode, contents stays null and the data exists
										// only in the file.
										contents = ((ByteArrayOutputStream)writestream).toByteArray();
									}
									break;
								}
								writestream.write(buf, 0, len);
								if (m_outputFile != null) {
									m_downloadSizeDiff = len;
									publishProgress();
								}
							} while(true);
						} catch(Exception e){
							CmLog.error(e, "[DownloadTask] Request FAILED!!");
							errorMessage = e.getMessage();
						} finally {
							if (readstream != null) {
								try {readstream.close();} catch (IOException e) {}
							}
							if (writestream != null) {
								try {writestream.close();} catch (IOException e) {}
							}
						}
					}
				} else {
					CmLog.debug("[DownloadTask] Not SuccessStatusCode...");
				}
			} finally {
				// Runs on every path, so the connection is shut down after the single request.
				connectionAbort();
			}
			
			// Any value may be null; error is a Boolean.
			final Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("contents", contents);
			retMap.put("headers", headers);
			retMap.put("error", error);
			retMap.put("errorMessage", errorMessage);
			return retMap;
		}
		
		/**
		 * Subclasses can override this to send another request type; the default is GET.
		 */
		protected HttpRequestBase createMethod(String urlStr) {
			return new HttpGet(urlStr);
		}
		
		@Override
	    protected void onProgressUpdate(Void... values) {
			if (m_progressDlg != null) {
				m_progressDlg.setProgress(m_maxSize, m_downloadSizeDiff);
			}
	    }
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			CmLog.debug("[LbDownloadTask]onPostExecute");
			
			// A cancelled task reports null even if a result was produced.
			if (isCancelled()) {
				m_retMap = null;
			} else {
				m_retMap = result;
			}

			complatedNotify();
		}
		
		@Override
		protected void onCancelled() {
			CmLog.debug("[LbDownloadTask]onCancelled");
			// Cancellation also wakes the waiting doDownload, with a null result.
			m_retMap = null;

			complatedNotify();
		}
	}
	
	
	public static File getTemporaryDataDirectory(Context context){
		return context.getCacheDir();		// 内部ストレージ
	}
	
	/**
	 * Depth-first: children are removed before the directory itself, because File.delete fails on
	 * a non-empty directory. A missing path counts as success. Example: for a/b.txt, b.txt is
	 * deleted first and then a.
	 */
	public static boolean deleteDirOrFile(File dir) {
		boolean removeCompleted = false;
		if (dir.exists() == false) {
			removeCompleted = true;
		} else {
			if (dir.isDirectory()) {
				String[] children = dir.list();

				for (String childUrl: children) {
					File childFile = new File(dir, childUrl);

					boolean success = deleteDirOrFile(childFile);
					if (!success) {
						// Stops at the first failure and leaves the remaining entries in place.
						return false;
					}
				}
			}
			removeCompleted = dir.delete();
		}
		
		return removeCompleted;
	}
	
	/**
	 * url is resolved as a child name of dir before deletion.
	 */
	public static boolean deleteDirOrFile(File dir, String url) {
		File file = new File(dir, url);
		
		return LbDownloadUtil.deleteDirOrFile(file);
	}
}
