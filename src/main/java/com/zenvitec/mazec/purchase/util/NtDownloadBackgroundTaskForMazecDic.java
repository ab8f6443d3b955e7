/*
 * Downloads one or more dictionary packages in order and installs each, driving a progress dialog
 * and reporting the outcome at the end. onPreExecute shows the dialog through the task manager
 * when an activity is registered; doInBackground walks the locale-to-URL map, fetching each file
 * into a fresh temporary directory, clearing the stored update marker for that locale, installing
 * the package and deleting the temporary files. Failures set m_error and m_errorMessage, and a
 * missing file path marks a cancel. onPostExecute either shows a completion or error message that
 * takes over the listener, or calls the listener directly.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NtDownloadBackgroundTaskForMazecDic extends AsyncTask<Void, Void, Void> implements  LbDownloadUtil.ILbDownloadUtilProgress{
    /**
     * Prefix for the temporary directory names made by createTempDirectory.
     */
    static final String DOWNLOAD_TEMP_DIR = "mazec_dic_dl";
    /**
     * Name of the downloaded file inside each temporary directory.
     */
    static final String DOWNLOAD_TEMP_FILE = "download_dic";
    boolean m_isUpdate = false;
    boolean m_isCompleteMsg = false;
    boolean m_error = false;
    String m_errorMessage = null;
    int m_contentLength = 0;
    /**
     * Set when a download yields no file path; onPostExecute then shows no message.
     */
    boolean m_canceled = false;
    Context m_context;
	NtDownloadManagerForMazecDic.OnFinishedListener m_listener;
	/**
	 * Insertion order is kept, so locales download in the order the caller added them.
	 */
	LinkedHashMap<String, String> m_downloadDic;
    
    /**
     * Created on the UI thread in initWithDownloadDic; it stays null without an activity, and then
     * every dialog update below is skipped.
     */
    UiDownloadProgress m_downloadProgressDlg;
    /**
     * When null, setProgress, setProgressBarIndeterminate and setCancelableTask do nothing.
     */
    ProgressBar m_progressBar;
    ImageButton m_cancelBtn;
	
	// コンストラクタ
	public NtDownloadBackgroundTaskForMazecDic(Context ctx, LinkedHashMap<String, String> downloadDic, boolean isUpdate, boolean isCompleteMsg, NtDownloadManagerForMazecDic.OnFinishedListener listener)
	{
		m_context = ctx;
		m_isUpdate = isUpdate;
		m_isCompleteMsg = isCompleteMsg;
		m_downloadDic = downloadDic;
		m_listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		// AsyncTask calls this on the main thread before doInBackground, so the dialog exists
		// before the first download starts.
		initWithDownloadDic(m_downloadDic, m_isUpdate);
	}
	
	@Override
	protected Void doInBackground(Void... values) {
		doDownload(values);
		return null;
	}

    public void initWithDownloadDic(LinkedHashMap<String, String> downloadDic, boolean isUpdate)
    {
    	m_isUpdate = isUpdate;
		m_downloadDic = downloadDic;
		CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]initWithDownloadDic");
		
		try 
		{
			CmTaskManager.getInstance().runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
                    FragmentActivity activity = CmTaskManager.getInstance().getActivity();
                    if (activity != null) {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        m_downloadProgressDlg = new UiDownloadProgress();
                        // Back key can't close it; the cancel button the dialog shows during a
                        // download is the way to stop.
                        m_downloadProgressDlg.setCancelable(false);
                        m_downloadProgressDlg.show(fm, "Download_Progress");
                    }
				}
			});
		}
		catch(Exception e)
		{
			CmLog.error(e, "[NtDownloadBackgroundTaskForMazecDic] initWithDownloadDic Failed.");
		}
    }

    public boolean isSuccess()
    {
        return !m_error;
    }
    
    public String getErrorMessage()
    {
        return m_errorMessage;
    }
    
    public void doDownload(Void... params)
    {
		// Stops at the first download error or cancel; an install failure sets the error but goes
		// on to the next locale.
		for (HashMap.Entry<String, String> entry : m_downloadDic.entrySet())
		{    		
	        String mazecLocale = entry.getKey();
	        String downloadUrl = entry.getValue();
	        
	    	CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : %s", mazecLocale);
	
	        Context context;
            // Prefers the registered activity for resources and installing, falling back to the
            // context given at construction.
            if (CmTaskManager.getInstance().getActivity() != null) {
                context = CmTaskManager.getInstance().getActivity();
            } else {
                context = m_context;
            }
            
	        onDownloadStart(context, mazecLocale);
	        
	        HashMap<String, Object> retMap = downloadExec(context, downloadUrl);
	    	// null means no temporary directory could be made; an errorMessage key, even with
	    	// empty text, means the download failed or threw.
	    	if(retMap == null || retMap.containsKey("errorMessage"))
	    	{
	    		CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : error");
	    		m_error = true;
	            String errorMessage = (retMap != null) ? (String)retMap.get("errorMessage") : null;
	            if (retMap != null) LbDownloadUtil.deleteDirOrFile((File)retMap.get("tempDir"));
	            // Empty text gets the generic message below. Example: an errorMessage of "timeout"
	            // fills the with-error string, giving that string with "timeout" in its
	            // placeholder.
	            if(errorMessage != null && errorMessage.length() > 0)
	            {
		            String messageTmp = context.getResources().getString(RHelper.getResource("string.dic_download_failed_msg_with_error"));
		            // The resource uses %@ placeholders; they become %s so String.format can fill
		            // them.
		            messageTmp = messageTmp.replaceAll("%@", "%s");
		            m_errorMessage = String.format(messageTmp, errorMessage);
	            }
		        else
		        {
		        	// どのような状況でもエラーメッセージが表示されるようにカバーする。
		        	m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_download_failed_msg"));
		        }
	    		break;
	    	}
	        
	        File tempDir = (File)retMap.get("tempDir");
	        String dicFilePath = (String)retMap.get("filePath");
	    	try
	    	{
				// A null path with no error means the download returned no result, which
				// downloadExec treats as a cancel.
				if(dicFilePath != null)
				{
					SharedPreferences preferences = LbInAppPurchaseUtils.getSharedPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					// Clears this locale's pending-update marker before installing.
					String key= MazecConfig.UPDATE_DIC_PREFIX + mazecLocale;
					if(preferences.getString(key, null) != null)
					{
						editor.remove(key);
					}
					editor.commit();
					
					LangResouceManager langManager = LangResouceManager.getInstance(context);
					int rtn = langManager.installLanguagePackage(new File(dicFilePath));
					// installLanguagePackage reports failure as zero or less.
					if(rtn <= 0){
						m_error = true;
			            m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
					}
				}
				else
				{
					CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]doDownload : canceled");
					m_canceled = true;
					break;
				}
	    	}
	    	catch(IOException e)
	    	{
	    		CmLog.error(e);
	    		m_error = true;
	            m_errorMessage = context.getResources().getString(RHelper.getResource("string.dic_register_failed_msg"));
	    	}
	    	finally {
				// ダウンロードしたファイルをクリーン
	            if (tempDir != null) 
	            {
		            try
		            {
                        File[] files = tempDir.listFiles();
                        for (int i = 0 ; i < files.length ; i++)
                        {
                            (files[i]).delete();
                        }
                        tempDir.delete();
                    }
                    catch (Exception e) 
                    {
                        CmLog.error(e);
                    }
				}
	        }
	        
	    	// Hides the cancel button and makes the bar indeterminate until the next locale
	    	// starts.
	    	onDownloadFinish();
		}
    	// Also reached after a break, so the dialog is closed before onPostExecute runs.
    	dismissProgressDlg();
    }

	public HashMap<String, Object> downloadExec(Context context, String downloadUrl)
	{
        // Result keys: tempDir whenever a directory was made, then filePath on success or
        // errorMessage on failure; neither on cancel; the whole map is null when no directory
        // could be made.
        HashMap<String, Object> retMap = null;
 
        File tempDir = createTempDirectory(context);
        if(tempDir == null)
        {
            // エラー
        }
        else
        {
            retMap = new HashMap<String, Object>();
            retMap.put("tempDir", tempDir);
       
            try
            {
                File downloadedFile = new File(tempDir, DOWNLOAD_TEMP_FILE);
                Map<String, Object> retDownloadMap = null;
                
               	// Progress goes to the dialog when there is one, otherwise to this task's own
               	// progress callbacks.
               	retDownloadMap = LbDownloadUtil.downloadWithProgressDialog(downloadUrl, downloadedFile, (m_downloadProgressDlg != null) ? m_downloadProgressDlg : this);
                
                if(retDownloadMap == null) // キャンセル
                {
                    CmLog.error("Download Cancel");
                }
                else
                {
                    if((Boolean)retDownloadMap.get("error"))
                    {
                        // ダウンロード失敗
                        CmLog.error("Download Error. url=%s", downloadUrl);
                        String errorMessage = (String)retDownloadMap.get("errorMessage");
                        if(errorMessage == null)
                        {
                            // An empty string still marks failure, since the caller tests for the
                            // key, not its text.
                            errorMessage = "";
                        }
                        retMap.put("errorMessage", errorMessage);

                    }
                    else
                    {
                    	retMap.put("filePath", downloadedFile.getAbsolutePath());
                    }
                }
            }
            catch(Exception e)
            {
                CmLog.error(e, String.format("Download Error. url=%s", downloadUrl));
                // The exception message may be null; the key is still present, so the caller
                // treats this as an error and uses the generic message.
                retMap.put("errorMessage", e.getMessage());
            }
        }
        return retMap;
    }
	 
    private static File createTempDirectory(Context context)
    {
        File workDir = null;
        try {
            File tempRoot = LbDownloadUtil.getTemporaryDataDirectory(context);
            
            // createTempFile only reserves a unique name; the file is removed and a directory of
            // the same name is made in its place.
            workDir = File.createTempFile(DOWNLOAD_TEMP_DIR, "", tempRoot);
            // context.createTempFile() ではファイルしか作成しないのでフォルダに置き換える。
            
            try {
            	// 作成された一時ファイルを削除する。
            	LbDownloadUtil.deleteDirOrFile(workDir);
            } catch(Exception e) {
            	// これは無視する。
            }
            
            // mkdir fails if the name was taken in between; null makes downloadExec return null.
            if (!workDir.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                workDir = null;
            }
        } catch(Exception e) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            workDir = null;
        }
        return workDir;
    }

    @Override
    public void onPostExecute(Void param) {
    	CmLog.debug("[NtDownloadBackgroundTaskForMazecDic]onPostExecute");
    	boolean passListener = false;
        // With a message requested and no cancel, the listener is handed to showConfirmMsg and is
        // not called here.
        if (m_isCompleteMsg && !isCanceled()) {
            if (isSuccess()) {
            	passListener = true;
                String message = m_context.getResources().getString(RHelper.getResource("string.dic_download_completed_msg"));
                NtDownloadManagerForMazecDic.showConfirmMsg(m_context, message, m_isUpdate, m_listener);
            } else {
            	passListener = true;
                NtDownloadManagerForMazecDic.showConfirmMsg(m_context, getErrorMessage(), m_isUpdate, m_listener);
            }
        } 
        // A cancel, or no message requested, reports straight to the listener; a cancel reports
        // success unless an earlier locale failed.
        if(!passListener && m_listener != null)
        {
        	m_listener.onFinish(isSuccess());
        }
    }

    private String getDownloadLabel(Context context, String mazecLocale)
    {
    	String downloadingMsg = context.getResources().getString(RHelper.getResource("string.dic_downloading_msg"));
    	
    	String langName = LbInAppPurchaseUtils.getLangLabelFromMazecLocale(mazecLocale);
    	
    	// Joins the localized downloading text and the language label with two spaces.
    	return String.format("%s  %s", downloadingMsg, langName);
    }
    
    @Override
    public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
        if (m_cancelBtn != null) {
            m_cancelBtn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   task.cancel(true);
               } 
           });
        }
    }

    @Override
    public void setProgress(int maxSize, int downloadSizeDiff) {
        if (m_progressBar != null) {
            m_progressBar.setMax(maxSize);
            m_progressBar.incrementProgressBy(downloadSizeDiff);
        }        
    }

    @Override
    public void setProgressBarIndeterminate(boolean indeterminate) {
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(indeterminate);
        }        
    }

    public void onDownloadStart(final Context context, final String mazecLocale)
    {
        if (m_downloadProgressDlg != null) {
            try {
                // Called from doInBackground, so this blocks until the dialog has been updated on
                // the UI thread.
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_downloadProgressDlg.setDownloadLabel(getDownloadLabel(context, mazecLocale));
                        m_downloadProgressDlg.setCancelButtonVisibility(View.VISIBLE);
                        m_downloadProgressDlg.setProgressBarIndeterminate(false);
                    }
                });
            } catch (Exception ex) {
                CmLog.error(ex);
            }
        }
    }

    public void onDownloadFinish()
    {
        if (m_downloadProgressDlg != null) {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update once the dialog is no longer showing.
                        if (m_downloadProgressDlg.isShowing()) {
                            m_downloadProgressDlg.setCancelButtonVisibility(View.INVISIBLE);
                            m_downloadProgressDlg.setProgressBarIndeterminate(true);
                        }
                    } 
               });            
            } catch (Exception ex) {
                CmLog.error(ex);
            }            
        }    
    }

    public void dismissProgressDlg()
    {
        if (m_downloadProgressDlg != null) {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_downloadProgressDlg.isShowing()) {
                        	m_downloadProgressDlg.dismiss();
                        }
                        // Cleared so any later start, finish or dismiss call skips the dialog.
                        m_downloadProgressDlg = null;
                    } 
               });            
            } catch (Exception ex) {
                CmLog.error(ex);
            }            
        }    
    }

    public boolean isCanceled() {
        return m_canceled;
    }
}
