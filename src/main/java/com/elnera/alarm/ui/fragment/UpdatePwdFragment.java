/*
 * Lets the user change their login password. Tapping the title bar's right button reads the old
 * and new passwords, checks each one locally, and, if both pass, sends a GET request with both
 * passwords in the URL path under request flag 0. handleNetWorkData closes the progress dialog and
 * picks a dialog from the reply's JSON code. On code 0 it first stores the new password in the
 * application. Dismissing that success dialog marks the user's config as password-changed, saves
 * the user and finishes the activity.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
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

@SuppressLint("NewApi")
public class UpdatePwdFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Assigned in initView during onCreateView, and read later by onRightButtonClick and
	 * handleNetWorkData, so those handlers rely on the view having been created.
	 */
	private EditText newPwdText,oldPwdText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.update_pwd_fragment_ui, container, false);
		initView(rootView);
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Sets up the inherited title bar with a blank back button and a visible commit button, then
	 * attaches a PwdTextWatcher to each password field.
	 */
	public void initView(View view){
		initTitleBar(R.string.setting_safe, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
        baseBtn.setVisibility(View.VISIBLE);
        baseBtn.setText(getString(R.string.commit));
        showSoftKeyBoard();
        
        newPwdText = (EditText) view.findViewById(R.id.newPwd);
        newPwdText.setInputType(0x91);
        newPwdText.addTextChangedListener(new PwdTextWatcher(getActivity(), newPwdText).getTextWather());
        
        oldPwdText = (EditText) view.findViewById(R.id.oldPwd);
        oldPwdText.setInputType(0x91);
        // Focus starts on the old-password field, the first one the user fills in.
        oldPwdText.requestFocus();
        oldPwdText.addTextChangedListener(new PwdTextWatcher(getActivity(), oldPwdText).getTextWather());
	}
	
	/**
	 * Both fields must be non-empty before either is validated. If both fail validation, the new
	 * password's message wins. For example, new "abc" and old "a b c d" show only the length
	 * message for "abc".
	 */
	private void changePwd(final String newPwd,final String oldPwd){
		if(StringUtil.isEmptyString(newPwd) || StringUtil.isEmptyString(oldPwd)){
			showInfoDialog(getActivity().getString(R.string.setting_pwd_empty));
		}else{
			String noticeStr = checkPwdValid(newPwd);
			String oldNoticeStr = checkPwdValid(oldPwd);
			if(StringUtil.isEmptyString(noticeStr) && StringUtil.isEmptyString(oldNoticeStr)){
				
				showProgress(getActivity(), "", getString(R.string.system_desc8), false);
				String url = Url.getUri("/mbm/suggest/updatePwd/%s/%s");
				// The first %s takes oldPwd and the second takes newPwd, so the argument order
				// must match the path's order.
				url = String.format(url, oldPwd,newPwd);
				// Flag 0 is the only request flag that handleNetWorkData reacts to.
				addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
			}else{
				showInfoDialog(StringUtil.isEmptyString(noticeStr) ? oldNoticeStr : noticeStr);
			}
		}
	}
	
	/**
	 * Returns an empty string when the password is acceptable, otherwise a message. Checks run in
	 * order: empty, then length outside 6–30, then any space. So "12345" gets the length message
	 * and "123 456" gets the space message.
	 */
	private String checkPwdValid(String pwdString){
		String toastStr = "";
		if(StringUtil.isEmptyString(pwdString)){
			toastStr = "请输入密码";
		}else if(pwdString.length()<6 || pwdString.length()>30){
			toastStr = "密码长度必须介于6~30位";
		}else if(pwdString.contains(" ")){
			toastStr = "密码不允许有空格";
		}
		
		return toastStr;
	}
	
	private void savePwd(String pwd){
		AlarmApplication.getInstance().setLoginPwd(pwd);
	}
	
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		changePwd(newPwdText.getText().toString(),oldPwdText.getText().toString());
	}
	
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		
		closeProgress();
		
		// If the activity is gone, no dialog is shown. An empty reply with a live activity falls
		// through to the failure dialog.
		if(!StringUtil.isEmptyString(result) && getActivity() != null){
			
			int resultCode = JsonUtil.getCode(result);
			
			if(resultCode == 0){
				if(requestFlag == 0){
					// The value saved is the field's text at the moment the reply arrives.
					savePwd(newPwdText.getText().toString());
					showCurrentDialog(getString(R.string.update_pwd_ok),1);
				}
			}else{
				if(requestFlag == 0){
					// Code 12 gets the old-password-error message, and any other non-zero code
					// gets the generic failure message. Tag 2 only closes the dialog.
					if(12 == resultCode){
						showCurrentDialog(getString(R.string.old_pwd_error),2);
					}else{
						showCurrentDialog(getString(R.string.update_pwd_faild),2);
					}
				}
			}
		}else{
			if(requestFlag == 0 && getActivity() != null){
				showCurrentDialog(getString(R.string.update_pwd_faild),2);
			}
		}
		
		
	}
	
	/**
	 * Only tag 1 updates the user. It creates a UserConfig if none exists, sets the
	 * changed-password flag, and saves the user before finishing the activity.
	 */
	private void showCurrentDialog(String message,final int tag){
		showInfoDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(tag == 1){
					User user = getUser();
					UserConfig userConfig = user.getConfig();
					if(userConfig == null){
						userConfig = new UserConfig();
					}
					userConfig.setIsChangePwd(1);
					user.setConfig(userConfig);
					AlarmApplication.getInstance().setUser(user, null);
					getActivity().finish();
					dialog.dismiss();
					dialog.cancel();
				}else{
					dialog.dismiss();
					dialog.cancel();
				}
				
			}
		}, false, true);
	}
	
}
