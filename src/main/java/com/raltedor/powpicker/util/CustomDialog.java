/*
 * A two-button prompt dialog built through Builder. The setters only store the title, message,
 * button texts and listeners, and create copies them into a new dialog inflated from
 * R.layout.l_dialog. Because create reads the fields each time, one Builder can make several
 * dialogs with the same settings.
 */
package com.raltedor.powpicker.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raltedor.powpicker.R;

/**
 * 提示对话框：标题、提示文字和两个按钮。按钮只回调监听，由监听自己关闭对话框
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Fields stay null until set. A null title removes the title bar, and a null button text hides
	 * that button.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Returns a new dialog on each call and does not show it; the caller calls show().
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// requestWindowFeature must run before setContentView below, or Android throws.
			if (title == null) {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} else {
				dialog.setTitle(title);
			}
			// Inflated with no parent, so the root's layout params come from setContentView.
			View layout = LayoutInflater.from(context).inflate(R.layout.l_dialog, null);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			// The positive button reports BUTTON_POSITIVE and the negative one BUTTON_NEGATIVE, so
			// a single listener can tell them apart by which.
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
					positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
					negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * 没有设置文字的按钮不显示
		 */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A button that has text but no listener is still shown, but tapping it does
					// nothing.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
