/*
 * Base activity that gives its subclasses navigation and toast helpers, each built fresh on this
 * activity at every call.
 */
package com.renrabex.diabete.billing.helpers;

import android.app.Activity;

public class GenericActivity extends Activity {

	protected Navigator navigate() {
		return new Navigator(this);
	}

	protected void popBurntToast(String message) {
		new Toaster(this).popBurntToast(message);
	}

	protected void popToast(String message) {
		new Toaster(this).popToast(message);
	}
}
