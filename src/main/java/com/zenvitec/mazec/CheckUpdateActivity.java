/*
 * A screen that only hosts the dictionary update check the user starts. onCreate makes it the task
 * manager's current activity. A background thread waits for the sysinfo to load and then runs the
 * check, and the check's finish listener closes the screen on the UI thread. onDestroy detaches
 * the screen from the task manager, but only while it is still the current activity.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

/**
 * 辞書更新チェック画面 (設定画面の「辞書の更新」)
 * Loads the sysinfo, then runs the user's dictionary update check with itself as the current
 * activity, so the check's dialogs show over it, and finishes when the check ends.
 */
public class CheckUpdateActivity extends FragmentActivity {

	/**
	 * Any activity can launch it; the new screen shows over the caller and does its work by
	 * itself.
	 */
	public static void startActivityForUserOperation(Activity activity) {
		Intent intent = new Intent(activity, CheckUpdateActivity.class) ;
		activity.startActivity(intent) ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		CmTaskManager.initialize() ;
		// The task manager must hold this screen before the check thread starts, because the
		// check's dialogs are shown over it.
		CmTaskManager.getInstance().setActivity(this) ;

		final NtDownloadManagerForMazecDic udm = new NtDownloadManagerForMazecDic(this) ;
		final NtDownloadManagerForMazecDic.OnFinishedListener listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
			@Override
			public void onFinish(boolean bSuccess) {
				// Called on the UI thread or on the checking thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// finish always runs on the UI thread, whether bSuccess is true or false,
						// so a failed check closes the screen too.
						finish() ;
					}
				}) ;
			}
		} ;
		// The check waits for the network and posts its dialogs to the UI thread, so it runs on
		// its own thread. It reads the sysinfo without waiting when every purchased language is
		// installed, so the sysinfo is loaded first.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NtSysInfoManager.updateStateAsync(CheckUpdateActivity.this) ;
				// Polls every 100 ms until the state leaves LOADING; any other state, loaded or
				// not, lets the check run.
				while ( NtSysInfoManager.GetState() == NtSysInfoManager.State.LOADING ) {
					try { Thread.sleep(100) ; } catch (InterruptedException e) { }
				}
				udm.dictionaryUpdateCheckOnUserOperation(listener) ;
			}
		}, "CheckUpdate").start() ;
	}

	@Override
	protected void onDestroy() {
		CmTaskManager tm = CmTaskManager.getInstance() ;
		// Clears the activity only if it is still this one, so a newer screen that took over is
		// left in place.
		if ( tm != null && tm.getActivity() == this ) {
			tm.setActivity(null) ;
		}
		super.onDestroy() ;
	}
}
