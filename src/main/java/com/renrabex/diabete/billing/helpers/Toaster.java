/*
 * Shows long or short toasts with the context given at construction; both methods build the toast
 * through makeToast.
 */
package com.renrabex.diabete.billing.helpers;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

	/**
	 * Shows a long toast
	 * 
	 * @param message
	 *            String to show
	 */
	public void popBurntToast(String message) {
		makeToast(message, Toast.LENGTH_LONG).show();
	}

	public void popToast(String message) {
		makeToast(message, Toast.LENGTH_SHORT).show();
	}

	private final Context context;

	
	public Toaster(Context context) {
		this.context = context;
	}

	private Toast makeToast(String message, int duration) {
		return Toast.makeText(context, message, duration);
	}

}
