package com.zenvitec.mazec.purchase.util;

import android.content.DialogInterface;

public class AddonStoreUtil {
	public static void selectDialog(String throwbackString, String message, String btnOk, String btnCancel,
			DialogInterface.OnClickListener listener, boolean isShowChooserTitle) {
	}

	public static void showConfirmMsg(String titleStringName, String messageStringName,
			DialogInterface.OnClickListener listener) {
	}

	/**
	 * Both getters return fixed literals for reference; nothing here reads the running app's
	 * package or settings.
	 */
	public static String getProductName() {
		//参照用
		return "Android-Mazec-J-P";
	}

	public static String getBundleID() {
		//参照用
		return "com.zenvitec.noteanytime";
	}

	
	public static void showAddonStoreDialog()
	{

	}
}
