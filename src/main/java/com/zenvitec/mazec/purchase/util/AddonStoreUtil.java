package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

public class AddonStoreUtil {
	/**
	 * Used without an activity (Kindle): the dialog belongs to the running input method. A cancel
	 * (back key), or no input method to show it on, reaches the listener as which=0.
	 */
	public static void selectDialog(final String message, final String title, final String btnOk, final String btnCancel,
			final DialogInterface.OnClickListener listener, final boolean isShowChooserTitle) {
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				MazecIms ims = MazecIms.getInstance();
				if (ims == null) {
					if (listener != null) listener.onClick(null, 0);
					return;
				}
				DialogInterface.OnClickListener local = new LbInAppPurchaseUtils.NoReentrantOnClickListener(listener);
				AlertDialog.Builder builder = new AlertDialog.Builder(ims);
				builder.setMessage(message);
				if (isShowChooserTitle) {
					builder.setTitle(title);
				}
				builder.setPositiveButton(btnOk, local);
				builder.setNegativeButton(btnCancel, local);
				showOnInputMethod(ims, builder, local);
			}
		});
	}

	public static void showConfirmMsg(final String message, final String title,
			final DialogInterface.OnClickListener listener) {
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				MazecIms ims = MazecIms.getInstance();
				if (ims == null) {
					if (listener != null) listener.onClick(null, 0);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ims);
				builder.setMessage(message);
				builder.setTitle(title);
				DialogInterface.OnClickListener local = new LbInAppPurchaseUtils.NoReentrantOnClickListener(listener);
				builder.setPositiveButton(ims.getString(RHelper.getResource("string.dialog_button_ok")), local);
				showOnInputMethod(ims, builder, local);
			}
		});
	}

	// An input method shows its dialogs as input method dialogs over its own window.
	private static void showOnInputMethod(MazecIms ims, AlertDialog.Builder builder, final DialogInterface.OnClickListener listener) {
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onClick(dialog, 0);
			}
		});
		AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		IBinder token = (ims.getWindow() != null) ? ims.getWindow().getWindow().getAttributes().token : null;
		if (token != null) {
			lp.token = token;
		}
		lp.type = WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();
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
