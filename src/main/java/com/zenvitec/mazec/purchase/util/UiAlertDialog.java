package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.reflect.Field;

/**
 * Shows an AlertDialog built elsewhere as a fragment, so that it follows the activity's life cycle.
 */
public class UiAlertDialog extends DialogFragment {
	AlertDialog.Builder m_builder;

	public UiAlertDialog(AlertDialog.Builder builder) {
		m_builder = builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return m_builder.create();
	}

	/**
	 * The fragment takes over the dialog's cancel listener, so the one given to the builder is
	 * called from here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		try {
			Field params = AlertDialog.Builder.class.getDeclaredField("P");
			params.setAccessible(true);
			Object p = params.get(m_builder);
			DialogInterface.OnCancelListener listener =
					(DialogInterface.OnCancelListener)p.getClass().getField("mOnCancelListener").get(p);
			if (listener != null) {
				listener.onCancel(dialog);
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}
}
