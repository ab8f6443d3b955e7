/*
 * Wraps an AlertDialog.Builder in a support DialogFragment: onCreateDialog builds the dialog from
 * it, onCreate dismisses a fragment recreated without one, and onCancel forwards cancellation to
 * the builder's own cancel listener by reading the builder's private parameters through
 * reflection.
 */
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

	/** For the system, which recreates the fragment after a configuration change. */
	public UiAlertDialog() {
	}

	/**
	 * The builder is kept only in memory and not in the fragment's saved state, so a recreated
	 * fragment has none.
	 */
	public UiAlertDialog(AlertDialog.Builder builder) {
		m_builder = builder;
	}

	/** Recreated without its builder, there is nothing to show: the fragment removes itself. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (m_builder == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reached only with a builder present, since onCreate turns dialog showing off otherwise.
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
			// Reads the builder's private field P and its mOnCancelListener by name; if either is
			// absent the exception is logged and no listener is called.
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
