/*
 * Builds alert dialogs from an alert_dialog layout, with an optional title, message or custom view
 * and up to two buttons. The Builder setters store values and return the builder for chaining,
 * except setCancelable. create() reads them all at once to fill a new MyDialog, so changing the
 * builder afterwards does not touch dialogs already made. Buttons without text are hidden, a
 * non-empty message wins over a content view, and the window is sized to a share of the screen
 * width.
 */
package com.elnera.alarm.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.util.StringUtil;

public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public MyDialog(Context context) {
		super(context);
	}
	
	public static class Builder {

		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		/**
		 * Public, so callers can set it directly as well as through setContentView.
		 */
		public View contentView;
		private int gravity = Gravity.CENTER;
		private int animRes = 0;
		private boolean isCancelable;

		/**
		 * Package-private, so code in this package can read or replace the listeners. A null
		 * listener means create() attaches no click handler to that button.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setMessageGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		
		public Builder setAnim(int anim) {
			this.animRes = anim;
			return this;
		}
		
		public boolean isCancelable() {
			return isCancelable;
		}

		/**
		 * Returns nothing, so it cannot be chained. The default false makes the dialog
		 * non-cancelable by back or by touching outside.
		 */
		public void setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public MyDialog create() {
			final MyDialog dialog = new MyDialog(context, R.style.MyDialog);
			dialog.setContentView(R.layout.alert_dialog);
			// The same flag drives both back-button cancel and touch-outside cancel.
			dialog.setCancelable(isCancelable);
			dialog.setCanceledOnTouchOutside(isCancelable);

			Button okBtn = (Button) dialog.findViewById(R.id.ok_button);
			Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
			if (positiveButtonText != null) {
				okBtn.setText(positiveButtonText);
				// A button with text but no listener is shown, but create() attaches no handler to
				// it.
				if (positiveButtonClickListener != null) {
					okBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The listener receives the dialog itself and the positive button
							// code. Nothing here closes the dialog, so dismissing is left to the
							// listener.
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				okBtn.setVisibility(View.GONE);
			}
			if (negativeButtonText != null) {
				cancelBtn.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				cancelBtn.setVisibility(View.GONE);
			}
			// The title view is made visible only for a non-empty title; otherwise it keeps
			// whatever visibility the layout gives it.
			if (!StringUtil.isEmptyString(title)) {
				TextView titleTextView = ((TextView) dialog
						.findViewById(R.id.title));
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(title);
			}
			if (!StringUtil.isEmptyString(message)) {
				TextView msgTextView = (TextView) dialog
						.findViewById(R.id.message);
				msgTextView.setVisibility(View.VISIBLE);
				msgTextView
						.setMovementMethod(ScrollingMovementMethod.getInstance());
				msgTextView.setText(message);
				msgTextView.setGravity(gravity);
			} else if (contentView != null) {
				FrameLayout content = (FrameLayout) dialog
						.findViewById(R.id.content);
				content.setVisibility(View.VISIBLE);
				// Clears the frame first so only this view appears in it.
				content.removeAllViews();
				content.addView(contentView, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			}
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Width is 85 percent of Constant.screenWidth, truncated; for example, 1080 gives 918
			// pixels.
			lp.width = (int) (Constant.screenWidth*0.85);
			dialogWindow.setAttributes(lp);
			// Any nonzero animRes turns on the fixed myDialogAnimStyle; the value itself is not
			// applied.
			if(animRes != 0){
				dialogWindow.setWindowAnimations(R.style.myDialogAnimStyle);
			}
			return dialog;
		}
	}
}
