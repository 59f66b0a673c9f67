/*
 * Stand-in for com.baoyz.actionsheet.ActionSheet (outside library, no version served): a sheet at the
 * bottom of the screen with one button a title plus a cancel button, shown as a DialogFragment through
 * the given FragmentManager. A title calls onOtherButtonClick(sheet, index) then onDismiss(sheet, false);
 * cancel, Back or a touch outside calls onDismiss(sheet, true).
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Here this is a DialogFragment showing a plain dialog pinned to the bottom, while the library's
 * sheet is a Fragment that lays its own styled, animated panel over the activity's window, so look
 * and timing differ.
 */
public class ActionSheet extends DialogFragment
{
	public interface ActionSheetListener
	{
		void onOtherButtonClick(ActionSheet actionSheet, int index);

		void onDismiss(ActionSheet actionSheet, boolean isCancel);
	}

	private String cancelTitle = "Cancel";
	private String[] titles = new String[0];
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;
	private boolean done;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager)
	{
		// The context is ignored in this stub, and the dialog takes its context from the fragment
		// once shown.
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context ctx = requireContext();
		LinearLayout sheet = new LinearLayout(ctx);
		sheet.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < titles.length; i++)
		{
			final int index = i;
			Button b = new Button(ctx);
			b.setText(titles[i]);
			b.setOnClickListener(v -> close(index));
			sheet.addView(b);
		}
		Button cancel = new Button(ctx);
		cancel.setText(cancelTitle);
		cancel.setOnClickListener(v -> close(-1));
		sheet.addView(cancel);
		Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(sheet);
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		Window w = dialog.getWindow();
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private void close(int index)
	{
		done = true;
		dismiss();
		if (listener != null)
		{
			if (index >= 0)
			{
				listener.onOtherButtonClick(this, index);
			}
			listener.onDismiss(this, index < 0);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (!done && listener != null)
		{
			done = true;
			listener.onDismiss(this, true);
		}
	}

	public static class Builder
	{
		private final FragmentManager fragmentManager;
		private final ActionSheet sheet = new ActionSheet();

		Builder(FragmentManager fragmentManager)
		{
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title)
		{
			sheet.cancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles)
		{
			sheet.titles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable)
		{
			sheet.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener)
		{
			sheet.listener = listener;
			return this;
		}

		public ActionSheet show()
		{
			sheet.show(fragmentManager, "actionSheet");
			return sheet;
		}
	}
}
