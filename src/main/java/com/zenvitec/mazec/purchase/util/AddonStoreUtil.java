/*
 * Shows simple message and choice dialogs from the input method service rather than from an
 * activity. Both public dialog methods pass to one builder that runs on the UI thread through the
 * task manager, so the caller returns without waiting and learns the choice only through the
 * listener.
 */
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
	public static void selectDialog(String message, String title, String btnOk, String btnCancel,
			DialogInterface.OnClickListener listener, boolean isShowChooserTitle) {
		// The title is passed on only when isShowChooserTitle is true; otherwise the dialog has no
		// title.
		showOnInputMethod(message, isShowChooserTitle ? title : null, btnOk, btnCancel, listener);
	}

	/**
	 * Shows a one-button notice: with no button texts given, the positive button gets the
	 * localized OK label and no negative button is added.
	 */
	public static void showConfirmMsg(String message, String title,
			DialogInterface.OnClickListener listener) {
		showOnInputMethod(message, title, null, null, listener);
	}

	// An input method shows its dialogs as input method dialogs over its own window.
	private static void showOnInputMethod(final String message, final String title, final String btnOk,
			final String btnCancel, final DialogInterface.OnClickListener listener) {
		// Off the UI thread this is posted, and the method returns before the dialog exists; on
		// the UI thread it runs inline.
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				MazecIms ims = MazecIms.getInstance();
				// With no running input method instance there is nowhere to attach the dialog, so
				// the listener gets which=0 at once, the same value a cancel delivers.
				if (ims == null) {
					if (listener != null) listener.onClick(null, 0);
					return;
				}
				// Both buttons and the cancel path share this one wrapped listener, so every way
				// out of the dialog reaches the caller through the same object.
				final DialogInterface.OnClickListener local = new LbInAppPurchaseUtils.NoReentrantOnClickListener(listener);
				AlertDialog.Builder builder = new AlertDialog.Builder(ims);
				builder.setMessage(message);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setPositiveButton(btnOk != null ? btnOk : ims.getString(RHelper.getResource("string.dialog_button_ok")), local);
				if (btnCancel != null) {
					builder.setNegativeButton(btnCancel, local);
				}
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel is reported as which=0, which differs from BUTTON_POSITIVE (-1)
						// and BUTTON_NEGATIVE (-2), so the listener can tell a cancel from a
						// button press.
						local.onClick(dialog, 0);
					}
				});
				AlertDialog dialog = builder.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// A service has no activity token, so the token of the input method's own window
				// is borrowed to attach the dialog; without one, the default token is kept.
				IBinder token = (ims.getWindow() != null) ? ims.getWindow().getWindow().getAttributes().token : null;
				if (token != null) {
					lp.token = token;
				}
				// Window attributes are set before show(), since they take effect when the window
				// is added.
				lp.type = WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG;
				window.setAttributes(lp);
				// FLAG_ALT_FOCUSABLE_IM keeps this focusable dialog from taking input method
				// focus.
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.show();
			}
		});
	}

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
