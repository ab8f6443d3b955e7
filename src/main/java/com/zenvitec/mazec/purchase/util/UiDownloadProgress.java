/*
 * Shows a full-screen, non-cancellable download progress dialog with a label, progress bar and
 * cancel button, fed by LbDownloadUtil through the ILbDownloadUtilProgress callbacks. Setters
 * store their values in fields and update the views only when those exist, so values set before
 * onCreateDialog are applied when the dialog is built. The retained instance keeps these values
 * across recreation.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbDownloadUtil;

public class UiDownloadProgress
	extends DialogFragment
	implements LbDownloadUtil.ILbDownloadUtilProgress
{

	// ---------------------------------------------------------------------------
	// fields
	// ---------------------------------------------------------------------------

	// fragment
	Dialog       m_dlg;
	TextView     m_cancelButton;
	ProgressBar  m_progressBar;
	LbDownloadUtil.LbDownloadTask m_task;
	TextView m_dlLabel;
	String       m_dlLabelText;
	int          m_cancelButtonVisibility = View.VISIBLE;
	boolean      m_indeterminate          = false;
	int          m_maxSize                = 0;
	int          m_downloadSize           = 0;

	// ---------------------------------------------------------------------------
	// 作成・破棄
	// ---------------------------------------------------------------------------

	// DialogFragment
    @Override
    public Dialog onCreateDialog(Bundle _savedInstanceState)
    {
		// Keeps this fragment, its fields and its task reference alive across activity recreation.
		this.setRetainInstance(true);

		// ダイアログ構築
		m_dlg = new Dialog(getActivity()) {

			// ハードキーを無効化する
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Consuming every key, back included, means no key can close the dialog or pass
				// through it.
				return true;
			}

			// ハードキーを無効化する
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				return true;
			}
		};

		// ダイアログウインドウの大きさを画面いっぱいに設定し、背景だけ透明にする
		m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb (0, 0, 0, 0)));
   		// Must come before setContentView, since Android rejects window features requested after
   		// content is set.
   		m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
   		m_dlg.setCancelable(false);
    	m_dlg.setContentView(getActivity().getLayoutInflater().inflate(RHelper.getResource("layout.dialog_download_progress_mazec"), null));
    	m_dlg.getWindow().setLayout (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// プログレスバー設定
		m_progressBar = (ProgressBar)m_dlg.findViewById(RHelper.getResource("id.progressBar"));
		m_progressBar.setIndeterminate(m_indeterminate);
		if (!m_indeterminate ) {
			m_progressBar.setMax(m_maxSize);
			// A fresh bar starts at zero, so adding the accumulated m_downloadSize restores the
			// progress reported before this dialog existed.
			m_progressBar.incrementProgressBy(m_downloadSize);
		}

		// キャンセルボタン設定
		m_cancelButton = (TextView)m_dlg.findViewById(RHelper.getResource("id.progressCancelButton"));
		m_cancelButton.setVisibility(m_cancelButtonVisibility);
		m_cancelButton.setOnClickListener (new View.OnClickListener()
		{
	        @Override
	        public void onClick (View _v)
	        {
	        	if (m_task == null) return;

	        	try
	        	{
	        		// The cancel call is posted through CmTaskManager's runOnUIThread rather than
	        		// made inline; a failure to schedule it is logged.
	        		CmTaskManager.getInstance().runOnUIThread(new Runnable ()
					{
						@Override
						public void run()
						{
		        			m_task.cancel(true);
			            }
					});
	        	}
	        	catch (Exception ex)
	        	{
	        		CmLog.error (ex);
	        	}
	        }
		});

		// Passes this fragment to a task that was set before the dialog was built.
		if (m_task != null)
			m_task.setUiDownloadProgress(this);

		m_dlLabel = (TextView)m_dlg.findViewById(RHelper.getResource ("id.progressText"));
		m_dlLabel.setText(m_dlLabelText);

		m_dlg.show();

        return m_dlg;
    }

    public void setCancelButtonVisibility(int _visibility)
    {
    	m_cancelButtonVisibility = _visibility;
    	if (m_cancelButton != null) m_cancelButton.setVisibility(m_cancelButtonVisibility);
    }

    @Override
    public void onDestroyView()
    {
        // With a retained instance, clearing the dismiss message stops the dialog's teardown from
        // dismissing the fragment when only the view is being rebuilt.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void setCancelableTask(
    	LbDownloadUtil.LbDownloadTask _task)
	{
    	m_task = _task;
	}

	// setProgress
    @Override
	public void setProgress(
		int _totalSize,
		int _downloadSize)
	{
    	// _totalSize is absolute and replaces the max only when it changes, while _downloadSize is
    	// a delta added to the running total; e.g. (1000, 200) then (1000, 300) leave the bar at
    	// 500 of 1000.
    	if (m_maxSize != _totalSize)
    	{
    		m_maxSize = _totalSize;
    		if (m_progressBar != null) m_progressBar.setMax (m_maxSize);
    	}
    	m_downloadSize += _downloadSize;
    	if (m_progressBar != null) m_progressBar.incrementProgressBy (_downloadSize);
	}

    @Override
	public void setProgressBarIndeterminate(boolean _indeterminate)
	{
    	m_indeterminate = _indeterminate;
    	if (m_progressBar != null) m_progressBar.setIndeterminate(m_indeterminate);
	}

    public void setDownloadLabel(String _text)
    {
    	m_dlLabelText = _text;
    	if (m_dlLabel != null)
    		m_dlLabel.setText(_text);
    }

    public boolean isShowing ()
    {
    	// False before onCreateDialog has run.
    	return m_dlg != null && m_dlg.isShowing();
    }
}
