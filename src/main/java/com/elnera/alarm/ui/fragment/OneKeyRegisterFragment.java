/*
 * Registers a new account from a form of head image, sex, name, email and password, then opens the
 * main screen. initView reads sid and userName from the hosting activity's intent and wires the
 * clicks and text watchers. onClick and onActivityResult collect the sex choice and a cropped head
 * image through ImgUploadUtil's pick-then-crop flow. onRightButtonClick checks the form, builds
 * the query with readyComitData and posts it under flag 0. handleNetWorkData reacts to that reply
 * and can fire a second GET under flag 1 when sid is non-empty, while selectSex and
 * headImgUpSelectedState carry state from the callbacks to the submit.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.view.RoundedImageView;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LocationUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class OneKeyRegisterFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Request flag for the register POST and for postUploadHead; handleNetWorkData acts only on
	 * replies with flag 0, so any request sent with it is read as a registration result.
	 */
	private static final int REQUEST_UPLOAD_HEAD = 0;
	
	private RoundedImageView headImg;
	private TextView maleCheckBox;
	private TextView femaleCheckBox;
	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	/**
	 * 1 for male, 2 for female, set by updateSelectSexView; it starts at 1, so a user who never
	 * taps a sex box registers with 1.
	 */
	private int selectSex = 1;
	/**
	 * Filled from the intent extra; when non-empty, a successful registration also sends the
	 * addsina GET with it.
	 */
	private String sid = "";
	private String userName = "";
	/**
	 * Becomes 1 only after a cropped image decodes; onRightButtonClick will not submit while it is
	 * 0.
	 */
	private int headImgUpSelectedState = 0;
	private ProgressDialog progressDialog;
	/**
	 * Part of the upload result after its first slash, set in uploadPhoto's callback and read by
	 * postUploadHead.
	 */
	private String uploadFileName;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(
				R.layout.one_key_register_layout, container, false);
		initView(rootView);
		return rootView;
	}
	
	public void initView(View view){
		// getStringExtra gives null for an absent extra, so both fields may be null here;
		// StringUtil.isEmptyString is what later decides whether they are used.
		sid = getActivity().getIntent().getStringExtra("sid");
		userName = getActivity().getIntent().getStringExtra("userName");
		
		initTitleBar(R.string.register, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setText(R.string.suredesc_title);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setTextColor(getResources().getColor(R.color.orange));
		
		maleCheckBox = (TextView)view.findViewById(R.id.maleCheckBox);
		femaleCheckBox = (TextView)view.findViewById(R.id.femaleCheckBox);
		nameEditText = (EditText)view.findViewById(R.id.nameEditText);
		headImg = (RoundedImageView)view.findViewById(R.id.headImg);
		if(!StringUtil.isEmptyString(userName)){
			nameEditText.setText(userName);
			// Puts the cursor after the prefilled name so typing continues from its end.
			nameEditText.setSelection(userName.length());
		}
		emailEditText = (EditText)view.findViewById(R.id.emailEditText);
		passwordEditText = (EditText)view.findViewById(R.id.passwordEditText);
		
		maleCheckBox.setOnClickListener(this);
		femaleCheckBox.setOnClickListener(this);
		headImg.setOnClickListener(this);
		
		nameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Index 2 is the right-hand compound drawable; when one is present, typing clears
				// all compound drawables and resets text and hint to one fixed color, otherwise
				// only the hint color is reset. The email and password watchers below do the same
				// for their fields.
				if(nameEditText.getCompoundDrawables()[2] != null){
					nameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					nameEditText.setTextColor(0xff555555);
					nameEditText.setHintTextColor(0xff555555);
				}else{
					nameEditText.setHintTextColor(0xff555555);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		emailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(emailEditText.getCompoundDrawables()[2] != null){
					emailEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					emailEditText.setTextColor(0xff555555);
					emailEditText.setHintTextColor(0xff555555);
				}else{
					emailEditText.setHintTextColor(0xff555555);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(passwordEditText.getCompoundDrawables()[2] != null){
					passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					passwordEditText.setTextColor(0xff555555);
					passwordEditText.setHintTextColor(0xff555555);
				}else{
					passwordEditText.setHintTextColor(0xff555555);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}
	
	/**
	 * 修改选中性别（1 男，2 女）
	 */
	private void updateSelectSexView(int sexIndex) {
		// The toast shows on every tap, including a tap on the box already selected; a sexIndex
		// other than 1 or 2 changes nothing else.
		Toast.makeText(getActivity(), "性别选择后将不可修改", Toast.LENGTH_SHORT).show();
		if (sexIndex == 1) {
			maleCheckBox.setBackgroundResource(R.drawable.register_sex_check_bg);
			femaleCheckBox.setBackgroundResource(R.drawable.register_sex_uncheck_bg);
			maleCheckBox.setTextColor(getResources().getColor(R.color.orange));
			femaleCheckBox.setTextColor(getResources().getColor(R.color.registerSexTextColor));
			selectSex = 1;
		} else if (sexIndex == 2) {
			maleCheckBox.setBackgroundResource(R.drawable.register_sex_uncheck_bg);
			femaleCheckBox.setBackgroundResource(R.drawable.register_sex_check_bg);
			maleCheckBox.setTextColor(getResources().getColor(R.color.registerSexTextColor));
			femaleCheckBox.setTextColor(getResources().getColor(R.color.orange));
			selectSex = 2;
		}
	}
	
	/**
	 * 注册时候提交的数据
	 * @return
	 */
	private String readyComitData(){
		String uName = nameEditText.getText().toString().trim();
		String eMail = emailEditText.getText().toString().trim();
		String uPwd = passwordEditText.getText().toString().trim();
		
		try {
			// Percent-encoding keeps characters such as & or = in user input from splitting the
			// query; if UTF-8 were unsupported, the exception is only printed and the trimmed text
			// goes out unencoded.
			uName = URLEncoder.encode(uName, "utf-8");
			eMail = URLEncoder.encode(eMail, "utf-8");
			uPwd = URLEncoder.encode(uPwd, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Every piece starts with "&", so the result is appended straight after the register URI;
		// for example, name "Ann Lee" with sex 2 begins "&uname=Ann+Lee&sex=2&email=".
		String urlName = "&uname=" + uName;
		String sex = "&sex=" + selectSex;
		String email = "&email=" + eMail;
		String password = "&pwd=" + uPwd;
		String imeStr = "&imei=" + Utils.getImei(getActivity());
		String versionStr = "&version=" + Utils.getVersionStr();
		// lat and lon are the last known values held by LocationUtil, added in whatever string
		// form those values take.
		String lat = "&lat=" + LocationUtil.getInstance().getLastKnowLat();
		String lon = "&lon=" + LocationUtil.getInstance().getLastKnowLon();
		String phoneModel = "&phoneModel=" + Build.MODEL;
		String phoneOS = "&os=" + Build.VERSION.RELEASE;
		String netType = "&netType=" + Utils.getMobileType();
		String appID = "&appID=" + Constant.APPID;
		StringBuffer buffer = new StringBuffer();
		buffer.append(urlName).append(sex).append(email).append(password).append(imeStr);
		buffer.append(versionStr).append(lat).append(lon).append(phoneModel)
		.append(phoneOS).append(netType).append(appID);
		return buffer.toString();
	}

	@Override
	public void onLeftButtonClick() {
		// The hosting activity is finished before the base class handles the click.
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onRightButtonClick() {
		// Checks run in order of image, sex, name, email, password, and the first failure stops
		// the submit; the three StringUtil validators signal failure by returning non-null, and no
		// toast is shown here for them.
		if(headImgUpSelectedState == 0){
			Toast.makeText(getActivity(), "请设置头像~", Toast.LENGTH_SHORT).show();
			return;
		}

		if (selectSex == -1) {
			Toast.makeText(getActivity(), "请选择性别~", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtil.isValidateUname(nameEditText) != null){
			return;
		}

		if(StringUtil.isValidateEmail(emailEditText) != null){
			return;
		}

		if(StringUtil.isValidatePwd(passwordEditText) != null){
			return;
		}
		
		//提交用户注册
		showWaitingDialog("正在注册，请稍候", true);
		// The log line holds only the base URI, not the query that carries the password.
		String registerUri = Url.getUri(Url.ONE_KEY_REGISTER_URI);
		String comitUrl = registerUri + readyComitData();
		LogUtil.log(LogUtil.LOG_ENUM.INFO, "提交注册url：" + registerUri);
		// The reply arrives in handleNetWorkData with flag 0.
		addAsyncTack(REQUEST_UPLOAD_HEAD, comitUrl, RestfulHelper.RequestMethod.POST);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.headImg:
			// Offers the image sources; the chosen picture comes back through onActivityResult.
			ImgUploadUtil.showImgSourceMemberDialog(this, getResources().getString(R.string.upload_head_title));
			break;
		case R.id.maleCheckBox:
			updateSelectSexView(1);
			break;
		case R.id.femaleCheckBox:
			updateSelectSexView(2);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result ends here for every request code, and shows the error extra only when
		// it is non-empty.
		if(resultCode == Activity.RESULT_CANCELED){
			if(data != null){
				String errorStr = data.getStringExtra("error");
				if(!StringUtil.isEmptyString(errorStr)){
					showInfoDialog(errorStr);
				}
			}
			return;
		}
		switch (requestCode) {
		// A gallery pick stores its returned URI as the crop source first; the camera case crops
		// at once with the URI ImgUploadUtil already holds.
		case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
			if (data != null && data.getData() != null) {
				ImgUploadUtil.setCamaraUri(data.getData());
			}
			ImgUploadUtil.showCropImage(this);
			break;
		case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
			ImgUploadUtil.showCropImage(this);
			break;
		case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
			// 裁剪完成，显示头像
			try{
				// Reads the cropped image back from the last URI; a failed open or a null decode
				// leaves the shown image and headImgUpSelectedState as they were, and only a
				// decoded bitmap marks the application as needing an image upload.
				InputStream is = getActivity().getContentResolver().openInputStream(ImgUploadUtil.getLastCamaraUri());
			  	Bitmap bitmap = BitmapFactory.decodeStream(is);
			  	if(bitmap != null){
			  		headImg.setImageBitmap(bitmap);
			  		headImgUpSelectedState = 1;
			  		AlarmApplication.getInstance().setNeedUploadImg(true);
			  	}
			}catch(Exception e){
				return;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		dismissWaitingDialog();
		// Code 0 means success and is handled even when the activity is gone, while the error
		// toasts are skipped once getActivity() returns null.
		int resultCode = JsonUtil.getCode(result);
		if(requestFlag == 0){
			if(resultCode == 0){
				AlarmApplication.getInstance().setHasLogIn(true);
				AlarmApplication.getInstance().isLogining = true;
				
				// The GET goes out under flag 1, so its reply falls outside the flag-0 branch and
				// this method does nothing with it beyond the super call.
				if(!StringUtil.isEmptyString(sid)){
					String urlweibo = Url.getUri("/mbm/user/addsina/%s");
					urlweibo = String.format(urlweibo, sid);
					addAsyncTack(1, urlweibo, RestfulHelper.RequestMethod.GET);
				}
				// handResponseInfo decides whether the main screen opens; startAppServer runs
				// either way.
				boolean isSucess = LoginRegResponseUtil.getInstance().handResponseInfo(result, true, false);
				AlarmApplication.getInstance().startAppServer();
				if(isSucess){
					dismissWaitingDialog();
					if(getActivity() != null){
						Intent intent = new Intent(getActivity(), MainUi2.class);
						startActivity(intent);
						// RESULT_OK tells the activity that started this screen that registration
						// finished.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}else if(getActivity() != null){
					Toast.makeText(getActivity(), "注册失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}else if(getActivity() == null){
				return;
			}else if(3 == resultCode){
				Toast.makeText(getActivity(), "客户端输入错误，请重试", Toast.LENGTH_SHORT).show();
			}else if(10 == resultCode){
				Toast.makeText(getActivity(), "邮箱已被使用，请重试", Toast.LENGTH_SHORT).show();
			}else if(57 == resultCode){
				Toast.makeText(getActivity(), "对不起，您的设备已被封", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), "注册失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void uploadPhoto(String filePath) {
		FileUploadTask.FileUploadCb cb = new FileUploadTask.FileUploadCb() {

			@Override
			public void execFileUploadCb(boolean isSuccess, String errorCode,
					String fileName) {
				// The shared dialog is dismissed and cleared before the result is read, whatever
				// the outcome.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog.cancel();
					progressDialog = null;
				}
				if (isSuccess) {
					// The returned name must contain a slash, and the part after the first one is
					// kept; for example "42/b_123.jpg" gives "b_123.jpg". A name without a slash
					// is treated as a failed upload.
					int index = fileName.indexOf("/");
					if (-1 != index) {
						fileName = fileName.substring(index + 1);
						uploadFileName = fileName;
						postUploadHead();
					} else {
						showInfoDialog("照片上传失败,请重试~");
					}
				} else {
					showInfoDialog(getString(R.string.apply_desc6));
				}
			}

			@Override
			public void publishProgress(long progress, long totalSize) {

			}

		};
		FileUploadTask task = new FileUploadTask(cb);

		// The upload key is userID/bucket_N.jpg, where N is the absolute value of a random UUID's
		// hash; user 42 with bucket b gives a key such as "42/b_12345.jpg".
		String userID = getUser().getUserID() + "/";
		String bucket = AlarmApplication.getInstance().getS3BucketName();
		userID += bucket + "_" + Math.abs(UUID.randomUUID().hashCode()) + ".jpg";

		task.runTask(filePath, userID);
	}
	/**
	 * 上传头像路径到自己的服务器
	 */
	private void postUploadHead() {
		StringBuffer sb = new StringBuffer(Url
				.getUri(Url.CHANGE_USERINFO));
		// Without a file name the POST goes out with no img parameter; it uses flag 0, so its
		// reply goes through the registration branch of handleNetWorkData.
		if (uploadFileName != null) {
			sb.append("&img=" + uploadFileName);
		}
		String url = sb.toString();
		addAsyncTack(REQUEST_UPLOAD_HEAD, url, RestfulHelper.RequestMethod.POST);
	}
	
}
