/*
 * Binds an email address and password to the current account. initView reads a logoutType extra
 * and sets up the two input fields, and the title bar's right button calls submit. submit checks
 * that the email is present and valid and that the password is 6 to 30 characters with no space,
 * then queues a GET with request flag 0. On result code 0, handleNetWorkData saves the credentials
 * in AlarmApplication and in the account preferences and marks the user config as having a changed
 * password. It then shows a dialog through showCurrentDialog, whose tag decides the next step,
 * while failures use tag 2, which only closes the dialog.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserConfig;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.PwdTextWatcher;
import com.elnera.alarm.util.StringUtil;

/**
 * 绑定邮箱界面
 * 
 */
public class SafeFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Request flag for the logout call queued from showCurrentDialog; its failure is reported in
	 * handleNetWorkData.
	 */
	private static int LOGOUT_USER = 10;
	
	private ProgressDialog progressDialog;
	private EditText emailEditText, pwdEditText;
	/**
	 * logoutType from the intent, default 0; the value 1 makes a successful bind end in a logout.
	 */
	private int type;
	private SharedPreferences preferences;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.safe_fragment_ui, container, false);
		preferences = AlarmApplication.getInstance().getSettings();
		initView(view);
		
		return view;
	}
	
	public void initView(View view)
	{
		// 初始化标题栏
		initTitleBar(R.string.setting_safe, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.commit));
		
		type = getActivity().getIntent().getIntExtra("logoutType", 0);
		
		// 邮箱和密码输入框
		showSoftKeyBoard();
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		emailEditText.requestFocus();
		pwdEditText = (EditText) view.findViewById(R.id.pwdEditText);
		// The visible-password variation shows the password as plain text while it is typed.
		pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		pwdEditText.addTextChangedListener(new PwdTextWatcher(getActivity(), pwdEditText).getTextWather());
	}
	
	private void submit()
	{
		String email = emailEditText.getText().toString().trim();
		String pwd = pwdEditText.getText().toString().trim();
		if (StringUtil.isEmptyString(email))
		{
			showInfoDialog("请输入邮箱");
			return;
		}
		
		// isValidateEmail returns non-null for a rejected address, and submit stops here without a
		// dialog of its own.
		if (StringUtil.isValidateEmail(emailEditText) != null)
		{
			return;
		}
		
		// An empty password gets the setting_pwd_empty text; a non-empty one goes through
		// checkPwdValid, where an empty result means valid.
		if (!StringUtil.isEmptyString(pwd))
		{
			String noticeStr = checkPwdValid(pwd);
			if (!StringUtil.isEmptyString(noticeStr))
			{
				showInfoDialog(noticeStr);
				return;
			}
		}
		else
		{
			showInfoDialog(getActivity().getString(R.string.setting_pwd_empty));
			return;
		}
		
		showProgress(getActivity(), "", getString(R.string.system_desc8), false);
		String url = Url.getUri("/mbm/suggest/bindemail/%s/%s");
		// The email and the password fill the two %s slots of the path in that order, without URL
		// encoding.
		url = String.format(url, email, pwd);
		addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
	}
	
	private String checkPwdValid(String pwdString)
	{
		// Returns the first problem found, or an empty string: "abc" gives the length message,
		// "abc def1" gives the space message, and "abcdef" passes.
		String toastStr = "";
		
		if (StringUtil.isEmptyString(pwdString))
		{
			toastStr = "请输入密码";
		}
		else if (pwdString.length() < 6 || pwdString.length() > 30)
		{
			toastStr = "密码长度必须介于6~30位";
		}
		else if (pwdString.contains(" "))
		{
			toastStr = "密码不允许有空格";
		}
		
		return toastStr;
	}
	
	@Override
	public void onLeftButtonClick()
	{
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onRightButtonClick()
	{
		super.onRightButtonClick();
		submit();
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag)
	{
		super.handleNetWorkData(result, requestFlag);
		closeProgress();
		// An empty reply, or no attached activity, falls to the failure branch below.
		if (!StringUtil.isEmptyString(result) && getActivity() != null)
		{
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0)
			{
				// 绑定邮箱成功
				if (requestFlag == 0)
				{
					// 修改内存里的邮箱账号和密码
					AlarmApplication.getInstance().setLoginEmail(emailEditText.getText().toString().trim());
					AlarmApplication.getInstance().setLoginPwd(pwdEditText.getText().toString().trim());
					// The same trimmed email and password are saved in the account preferences;
					// commit writes them synchronously.
					SharedPreferences preferences = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("email", emailEditText.getText().toString().trim());
					editor.putString("pwd", pwdEditText.getText().toString().trim());
					
					editor.commit();
					// 设置用户的邮箱
					User user = getUser();
					
					UserConfig userConfig = user.getConfig();
					
					// A user without a config gets a new one so that the isChangePwd flag can be
					// set.
					if (userConfig == null)
						userConfig = new UserConfig();
					
					userConfig.setIsChangePwd(1);
					
					user.setConfig(userConfig);
					
					user.setEmail(emailEditText.getText().toString());
					
					AlarmApplication.getInstance().setUser(user, null);
					
					// Tag 0 leads to logout after the dialog, and tag 1 only returns RESULT_OK.
					if (type == 1)
						showCurrentDialog(getString(R.string.banding_email_succeed), 0);
					else
						showCurrentDialog(getString(R.string.banding_email_succeed), 1);
				}
			}
			else
			{
				if (requestFlag == 0)
				{
					
					// Result code 10 gets its own email-exists message; any other code gets the
					// generic failure text.
					if (resultCode == 10)
						showCurrentDialog("邮箱已存在", 2);
					else
						showCurrentDialog(getString(R.string.banding_email_faild), 2);
				}
				else if (requestFlag == LOGOUT_USER)
				{// 退出失败
					showCurrentDialog(getString(R.string.setting_quit_error), 2);
				}
			}
		}
		else	
		{
			if (requestFlag == 0)
				showCurrentDialog(getString(R.string.banding_email_faild), 2);
			else if (requestFlag == LOGOUT_USER)
			{// 退出失败
				showCurrentDialog(getString(R.string.setting_quit_error), 2);
			}
		}
	}
	
	private void showCurrentDialog(String message, final int tag)
	{
		showInfoDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				dialog.cancel();
				// With tag 0, the logout request is queued and the caller receives RESULT_OK with
				// isLogout=true before finishing. Tag 1 returns RESULT_OK only, and tag 2 just
				// dismisses.
				if (tag == 0)
				{
					// 退出登录
					String url = Url.getUri(Url.LOGOUT_USER);
					addAsyncTack(LOGOUT_USER, url, RestfulHelper.RequestMethod.GET);
					
					Intent intent = new Intent();
					intent.putExtra("isLogout", true);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
				else if (tag == 1)
				{
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		}, false, true);
	}
}
