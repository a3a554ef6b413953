/*
 * Wraps a TextWatcher that rejects any edit leaving a non-ASCII character in a password field,
 * showing a toast and removing the just-typed text. The watcher captures the text before each
 * change and, after it, removes the span between the old and new cursor positions. Callers must
 * attach getTextWather's result to the same EditText passed in.
 */
package com.elnera.alarm.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.elnera.alarm.ui.view.ToastDialog;

public class PwdTextWatcher {

	private TextWatcher textWatcher;
	private EditText editText;
	private Context ctx;

	private String strBefore;

	public PwdTextWatcher(Context ctx, EditText edit) {
		this.editText = edit;
		this.ctx = ctx;
		textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				strBefore = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Unchanged text is ignored, including the re-entry caused by setText below.
				if (!s.toString().equals(strBefore)) {
					int editStart = editText.getSelectionStart();
					// Offset is the number of characters inserted. For example, typing one
					// character after "ab" leaves the cursor at 3 and gives offset 1, so delete(2,
					// 3) removes it.
					int offset = (s.toString().length()) - strBefore.length();
					if (isCN(s.toString())) {
						ToastDialog.show(PwdTextWatcher.this.ctx, "不可以输入中文字符");
						s.delete(editStart - offset, editStart);

						int tempSelection = editStart - offset;
						editText.setText(s);
						editText.setSelection(tempSelection);
					}
				}
			}
		};

	}

	/**
	 * 是否是中文字符
	 * 
	 * @param str
	 * @return
	 */
	public boolean isCN(String str) {
		boolean isCN = false;

		try {
			byte[] bytes = str.getBytes("UTF-8");
			// UTF-8 uses one byte only for ASCII, so any other character makes the byte count
			// exceed the character count.
			if (bytes.length != str.length()) {
				isCN = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isCN;
	}

	public TextWatcher getTextWather() {
		return textWatcher;
	}
}
