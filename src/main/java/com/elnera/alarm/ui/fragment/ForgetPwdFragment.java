/*
 * Asks for an email address and requests a password mail for it, from either the title bar's
 * commit button or the keyboard action. doSubmit validates the address and sends a GET with the
 * trimmed email in the path. isSubmitting and a disabled button keep it to one request at a time.
 * handleNetWorkData closes the waiting dialog and shows the result, and dismissing the success
 * dialog closes the activity.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

/**
 * 忘记密码
 */
public class ForgetPwdFragment extends BaseFragment {

	private EditText username;
	/** 等待对话框 **/
	private Dialog dialog;
	/** 是否提交信息中 **/
	private boolean isSubmitting = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.forget_pwd_ui, container, false);
		initTitleBar(R.string.forgetPwd_ui_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.commit));
		username = (EditText) view.findViewById(R.id.userNameEditText);
		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Index 2 is the right-hand compound drawable. Once one is set, any edit clears
				// all compound drawables and sets the text and hint colour to 0xFF555555.
				if (username.getCompoundDrawables()[2] != null) {
					username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					username.setTextColor(0xFF555555);
					username.setHintTextColor(0xFF555555);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		username.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Every editor action, whatever its id, submits and is reported as handled.
				doSubmit();
				return true;
			}
		});
		return view;
	}

	@Override
	public void onRightButtonClick() {
		doSubmit();
	}

	private void doSubmit() {
		// isSubmitting blocks a second request while one is pending and after a success.
		if (!isSubmitting&&validate()) {
			dialog = showWaitingDialog(R.string.forget_pwd_desc1, false);
			isSubmitting = true;
			baseBtn.setClickable(false);
			String url = Url.getUri("/mbm/suggest/sendMailByEmail/%s");
			url = String.format(url,username.getText().toString().trim());
			addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
		}
	}

	private boolean validate() {
		// A non-null return from isValidateEmail is treated as an invalid address, so nothing is
		// sent.
		if (StringUtil.isValidateEmail(username) != null) {
			LogUtil.log("用户输入的email不正确");
			return false;
		} else {
			LogUtil.log("用户输入的获取密码信息正确");
			return true;
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		baseBtn.setClickable(true);
		// isSubmitting is set true here and returned to false only in the two failure branches, so
		// after a success doSubmit sends nothing more. dialog.cancel() relies on the dialog
		// created in doSubmit.
		isSubmitting = true;
		dialog.cancel();
		dialog = null;
		if (!StringUtil.isEmptyString(result) && getActivity() != null) {
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取密码成功");
				showCurrentDialog(getString(R.string.forget_pwd_desc2));
			} else {
				String error = JsonUtil.getErrorMsg(resultCode);
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取密码失败");
				showInfoDialog(error);
				isSubmitting = false;
			}
		} else {
			showInfoDialog(getString(R.string.network_disable_please_check));
			isSubmitting = false;
		}
	}

	private void showCurrentDialog(final String message) {
		showInfoDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dialog.cancel();
				// Dismissing the success dialog ends the activity, so the user does not return to
				// the form.
				getActivity().finish();
			}
		}, false, true);
	}
}
