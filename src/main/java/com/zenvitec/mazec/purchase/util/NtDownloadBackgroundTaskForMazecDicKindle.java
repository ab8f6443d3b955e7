/*
 * Adds nothing to its superclass: every download and install behaviour comes from
 * NtDownloadBackgroundTaskForMazecDic.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * The download task for Kindle builds when no activity is current: the same downloads and
 * installs, without a progress dialog (there is no activity to host one); its messages go through
 * AddonStoreUtil, as NtDownloadManagerForMazecDic.showConfirmMsg does on Kindle.
 */
public class NtDownloadBackgroundTaskForMazecDicKindle extends NtDownloadBackgroundTaskForMazecDic {

	public NtDownloadBackgroundTaskForMazecDicKindle(Context ctx, LinkedHashMap<String, String> downloadDic, boolean isUpdate, boolean isCompleteMsg, NtDownloadManagerForMazecDic.OnFinishedListener listener)
	{
		// Passes the dictionaries to download, the update and completion-message flags and the
		// finish listener on unchanged.
		super(ctx, downloadDic, isUpdate, isCompleteMsg, listener);
	}
}
