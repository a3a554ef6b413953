/*
 * Shows the signed-in user's profile (photo, nickname, height, birthday, current city, hometown)
 * for editing, and offers password, logout, cache-clearing, about and level-up help actions. When
 * getUser() returns null, the profile and logout sections are hidden and only cache clearing and
 * about respond. Edits are held in the on-screen TextViews and in uploadFileName until the title
 * bar's right button turns them into a CHANGE_USERINFO POST. handleNetWorkData copies them into
 * the User only after the server answers with code 0. A new photo goes through ImgUploadUtil's
 * pick, camera and crop results, then FileUploadTask, before it can be saved.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.NearbyCondition;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.AboutUi;
import com.elnera.alarm.ui.activity.SafeUi;
import com.elnera.alarm.ui.activity.UpdatePwdUi;
import com.elnera.alarm.ui.activity.WebViewUi;
import com.elnera.alarm.ui.view.CitySelectDialog;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

/**
 * Implements ConditionPopuI so that CitySelectDialog can hand the chosen city back through
 * HandCondtion.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener,CitySelectDialog.ConditionPopuI {
	
	private EditText userNikename;
	private TextView sex;

	private TextView userHeight;
	private TextView userEmail; // 邮箱
	private TextView userBirthday; // 生日
	private ImageView photo;
	private TextView toWhere;
	private TextView myHometown;
	private boolean isChange;

	private View userInfoLayout;
	private View loginOutLayout;

	/**
	 * These flags tell network responses apart in handleNetWorkData; REQUEST_CODE_SETTING is also
	 * the request code for the SafeUi activity results.
	 */
	private static final int REQUEST_CHANGE_USERINFO = 1;
	private static final int REQUEST_CODE_SETTING = 2;
	private static final int LOGOUT_USER = 3;
	private ProgressDialog progressDialog;
	/**
	 * Null until an upload succeeds; it then holds the returned name after its first '/'. While it
	 * is null the save request carries no img parameter.
	 */
	private String uploadFileName; //上传的文件名
	private CitySelectDialog citySelectDialog;
	private User user;
	/**
	 * Set just before a CitySelectDialog is shown, so HandCondtion knows which field to fill.
	 */
	private int citySelect = 0; // 0当前 1 老家

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_fragment_ui, container,
				false);
		initView(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	
	/**
	 * Clear-cache and about get listeners before the user check so they work when signed out;
	 * every other row is wired only when a user exists, because initData and those handlers read
	 * user.
	 */
	public void initView(View view){
		
		initTitleBar(R.string.userinfo_setting_title, true,0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		photo = (ImageView) view.findViewById(R.id.photo);
		userNikename = (EditText) view.findViewById(R.id.userNikename);
		userHeight = (TextView) view.findViewById(R.id.userHeight);
		userEmail = (TextView) view.findViewById(R.id.userEmail);
		userBirthday = (TextView) view.findViewById(R.id.userBirthday);
		toWhere = (TextView) view.findViewById(R.id.userToWhere);
		myHometown = (TextView) view.findViewById(R.id.userMyhometown);
		sex = (TextView) view.findViewById(R.id.sex);
		userInfoLayout = view.findViewById(R.id.userInfoLayout);
		loginOutLayout = view.findViewById(R.id.loginOutLayout);

		view.findViewById(R.id.clearCacheLayout).setOnClickListener(this);
		view.findViewById(R.id.aboutLayout).setOnClickListener(this);
		
		user = getUser();
		if (user == null) {
			userInfoLayout.setVisibility(View.GONE);
			loginOutLayout.setVisibility(View.GONE);
		} else {
			
			view.findViewById(R.id.photoLayout).setOnClickListener(this);
			view.findViewById(R.id.userHeightLayout).setOnClickListener(this);
			view.findViewById(R.id.userBirthdayLayout).setOnClickListener(this);
			view.findViewById(R.id.userToWhereLayout).setOnClickListener(this);
			view.findViewById(R.id.userMyhometownLayout).setOnClickListener(this);
			view.findViewById(R.id.pwdLayout).setOnClickListener(this);
			view.findViewById(R.id.messageNotifictionLayout).setOnClickListener(this);
			view.findViewById(R.id.loginOutLayout).setOnClickListener(this);

			view.findViewById(R.id.how_to_improve_level).setOnClickListener(this);

			initData();
		}
	}


	/**
	 * Height is shown with a "厘米" suffix that onRightButtonClick and handChangeSuccess strip off
	 * again, so all three must agree on it. Empty optional fields keep the layout's default text.
	 * Sex 1 shows 男 and any other value 女.
	 */
	private void initData() {
		
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(R.string.save_title);

		userNikename.setText(user.getUname());
		userHeight.setText(new StringBuilder(String.valueOf(user.getHeight())).append("厘米").toString());
		userEmail.setText(user.getEmail());

		if (!StringUtil.isEmptyString(user.getBirthday())) {
			userBirthday.setText(user.getBirthday());
		}

		if (!StringUtil.isEmptyString(user.getToWhere())) {
			toWhere.setText(user.getToWhere());
		}
		if (!StringUtil.isEmptyString(user.getMyHometown())) {
			myHometown.setText(user.getMyHometown());
		}

		sex.setText((user.getSex() == 1 ? "男" : "女"));
		if (!StringUtil.isEmptyString(user.getImg())) {
			// The head image path is userID/img, for example 42/abc.jpg for user 42.
			this.loadHeadImage(
					new StringBuilder(String.valueOf(user.getUserID()))
							.append(File.separator).append(user.getImg())
							.toString(), photo, user.getSex());
		}
	}
	
	/**
	 * Proceeds only when isValidateUname returns null. Each non-empty field is appended with a
	 * leading '&'. Only uname is URL-encoded; for example "170厘米" becomes &height=170.
	 */
	@Override
	public void onRightButtonClick() {
		// 修改用户信息
		if (StringUtil.isValidateUname(userNikename) == null) {
			StringBuffer urlBuffer = new StringBuffer(
					Url.getUri(Url.CHANGE_USERINFO));
			if (uploadFileName != null) {
				urlBuffer.append("&img=" + uploadFileName);
			}
			if (!StringUtil.isEmptyString(userHeight.getText().toString())) {
				urlBuffer.append("&height="
						+ userHeight.getText().toString().replace("厘米", ""));
			}
			if (!StringUtil.isEmptyString(userBirthday.getText().toString())) {
				urlBuffer.append("&birthday=" + userBirthday.getText().toString());
			}
			if (!StringUtil.isEmptyString(toWhere.getText().toString())) {
				urlBuffer.append("&toWhere=" + toWhere.getText().toString());
			}
			if (!StringUtil.isEmptyString(myHometown.getText().toString())) {
				urlBuffer.append("&myHometown="
						+ myHometown.getText().toString());
			}
			urlBuffer.append("&uname="
					+ URLEncoder.encode(userNikename.getText().toString().trim()));
			// Dismissed again in handleNetWorkData when the response arrives.
			showWaitingDialog("提交中", false, true);
			addAsyncTack(REQUEST_CHANGE_USERINFO, urlBuffer.toString(),
					RestfulHelper.RequestMethod.POST);
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.photoLayout:
			ImgUploadUtil
					.showImgSourceMemberDialog(this,
							getResources().getString(R.string.upload_head_title));
			break;
		case R.id.userHeightLayout:
			showTextClickDialog(userHeight);
			break;
		case R.id.userBirthdayLayout:
			showDateTimePicker();
			break;
		case R.id.userToWhereLayout:
			// citySelect must be set before the dialog opens, because HandCondtion reads it when a
			// city is chosen.
			citySelect = 0;
			citySelectDialog = new CitySelectDialog(getActivity(), this,null,"当前往哪");
			citySelectDialog.show();
		
			break;
		case R.id.userMyhometownLayout:
			citySelect = 1; // 老家
			citySelectDialog = new CitySelectDialog(getActivity(), this,null,"老家在哪");
			citySelectDialog.show();
			
			break;
			
		case R.id.pwdLayout:

			changePwd();

			break;
		case R.id.clearCacheLayout:

			showInfoDialog(getString(R.string.setting_sureclear),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							dialog.cancel();
							showWaitingDialog("正在清除缓存...", false);
							// The disc cache is cleared off the main thread; handler then closes
							// the waiting dialog and shows the result on the main thread.
							new Thread() {
								@Override
								public void run() {
									imageLoader.clearDiscCache();
									handler.sendEmptyMessage(0);
								};
							}.start();
						}
					}, true, false);
			break;
		case R.id.how_to_improve_level:
			Intent intent  = new Intent(getActivity(),WebViewUi.class);
			intent.putExtra("title", getString(R.string.how_to_improve_level));
			intent.putExtra("url", Url.getShareUri("/info/levelup.html", 80));
			startActivity(intent);
			break;
		case R.id.aboutLayout:
			startActivity(new Intent(getActivity(), AboutUi.class));
			break;
		case R.id.loginOutLayout:
			quitTip();
			break;
		}
	}
	
	

	/**
	 * A missing config counts as isChangePwd 0. In that case SafeUi is opened for a result under
	 * REQUEST_CODE_SETTING; otherwise UpdatePwdUi is opened with no result expected.
	 */
	private void changePwd() {
		// 判断这个用户是否已修改过密码
		int isChangePwd = 0;
		if (user.getConfig() != null) {
			isChangePwd = user.getConfig().getIsChangePwd();
		}
		if (isChangePwd == 0) {
			// 如果没有更改密码 跳到安全设置界面
			Intent intent = new Intent(getActivity(), SafeUi.class);
			startActivityForResult(intent, REQUEST_CODE_SETTING);
		} else {
			// 如果已经更改密码 跳到更改密码界面
			Intent intent = new Intent(getActivity(), UpdatePwdUi.class);
			startActivity(intent);
		}
	}

	/**
	 * Written by quitTip before its dialog opens and read by okListrner when the user confirms: 0
	 * opens SafeUi with logoutType 1, and 1 logs out.
	 */
	private int quitType = 0;

	private void quitTip() {
		int isChangePwd = 0;
		if (user.getConfig() != null) {
			isChangePwd = user.getConfig().getIsChangePwd();
		}
		if (isChangePwd == 0) {
			quitType = 0;
			showInfoDialog(getString(R.string.no_banding_email),
					okListrner, true, true);
		} else {
			quitType = 1;
			showInfoDialog(getString(R.string.exit_logout_user), okListrner,
					true, true);
		}
	}

	private DialogInterface.OnClickListener okListrner = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (quitType == 0) {
				dialog.dismiss();
				dialog.cancel();
				Intent intent = new Intent(getActivity(), SafeUi.class);
				intent.putExtra(
						"logoutType",
						1);
				startActivityForResult(intent,
						SettingFragment.REQUEST_CODE_SETTING);
			} else {
				dialog.dismiss();
				dialog.cancel();
				// The local session is cleared and the app returns to the index before the
				// LOGOUT_USER request is sent; handleNetWorkData takes no action on that response.
				loginOut();

				String url = Url.getUri(Url.LOGOUT_USER);
				addAsyncTack(SettingFragment.LOGOUT_USER, url,
						RestfulHelper.RequestMethod.GET);
			}
		}
	};
	

	/**
	 * The picker opens at 1990-07-16 (month 6 is zero-based) and accepts dates from 1949-01-01 to
	 * 1996-01-01 inclusive. Both bounds and the pick use the same Date constructor, so the
	 * comparisons stay consistent. The result is stored with a 1-based month and no padding, for
	 * example 1990-7-16.
	 */
	private void showDateTimePicker() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						long pickTime = new Date(year, monthOfYear, dayOfMonth)
								.getTime();
						if (pickTime > new Date(1996, 0, 1).getTime()) {
							showInfoDialog("日期不能晚于1996年1月1日");
						} else if (pickTime < new Date(1949, 0, 1).getTime()) {
							showInfoDialog("日期不能早于1949年1月1日");
						} else {
							userBirthday.setText(new StringBuilder(String
									.valueOf(year)).append("-")
									.append(monthOfYear + 1).append("-")
									.append(dayOfMonth).toString());
						}
					}
				}, 1990, 6, 16);
		datePickerDialog.show();
	}

	/**
	 * 显示点击选择dialog列表
	 * 
	 * @param view
	 */
	private void showTextClickDialog(final TextView view) {
		// 150 to 230 inclusive gives 81 entries, so index 0 is 150 and index 80 is 230. Parsing in
		// handChangeSuccess assumes the system_desc9 suffix is "厘米".
		final String[] height = new String[81];
		int index = 0;
		for (int i = 150; i <= 230; i++) {
			height[index] = new StringBuilder(String.valueOf(i)).append(
					getString(R.string.system_desc9)).toString();
			index++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Dialog dialog = builder.setItems(height,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.setText(height[which]);
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * A RESULT_CANCELED result only shows its "error" extra, if there is one, and stops; any other
	 * result is handled by request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED) {// 成功处理
		} else {
			// 失败处理
			if (data != null) {
				String errorString = data
						.getStringExtra("error");
				if (!StringUtil.isEmptyString(errorString)) {
					showInfoDialog(errorString);
				}
			}
			return;
		}
		switch (requestCode) {

		case REQUEST_CODE_SETTING:// 设置页面返回
			// If SafeUi reports isLogout, a true value logs out, and either way the method returns
			// without reloading. Otherwise user is reloaded, because its config may have changed.
			if (data != null && data.hasExtra("isLogout")) {
				if (data.getBooleanExtra("isLogout", false)) {
					loginOut();
				}
				return;
			}
			user = getUser();
			break;
		case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
			// Falls through on purpose: a gallery pick records its Uri, then both gallery and
			// camera results go on to cropping.
			if (data != null && data.getData() != null) {
				ImgUploadUtil.setCamaraUri(data.getData());
			}
		case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
			ImgUploadUtil.showCropImage(this);
			break;
		case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
			// Shows the cropped bitmap as a preview, opens a cancellable progress dialog and
			// uploads the file. Any exception from opening or decoding skips the upload.
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(getActivity()
						.getContentResolver().openInputStream(
								ImgUploadUtil.getLastCamaraUri()));
				if (bitmap != null) {
					photo.setImageBitmap(bitmap);
				}
				progressDialog = ProgressDialog.show(getActivity(), "",
						"上传中，请稍候...");
				progressDialog.setCancelable(true);				
				uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
			} catch (Exception e) {
			}
		default:
			break;
		}
	}
	
	
	/**
	 * Logs out in AlarmApplication, closes its tracked activities and goes to the index screen.
	 */
	private void loginOut() {
		AlarmApplication.getInstance().logout();
		AlarmApplication.getInstance().clearActivityList();
		gotoIndex();
	}
	
	
	/**
	 * upload photo
	 * 
	 * @param filepath
	 */
	private void uploadPhoto(final String filepath) {
		FileUploadTask fileUploadTask = new FileUploadTask(
				new FileUploadTask.FileUploadCb() {
					@Override
					public void execFileUploadCb(boolean result, String errStr,
							String fileName) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog.cancel();
							progressDialog = null;
						}

						if (result) {							
							int index = fileName.indexOf("/");
							if (-1 != index) {
								String imgFileName = fileName.substring(index+1);
								uploadFileName = imgFileName;
							} else {
								showInfoDialog("照片上传失败");
							}

						} else {
							showInfoDialog(getString(R.string.apply_desc5));

						}
					}

					@Override
					public void publishProgress(long progress, long totalSize) {
					}
				});
		fileUploadTask.runTask(
				filepath,
				new StringBuilder(String.valueOf(getUser().getUserID()))
						.append("/")
						.append(AlarmApplication.getInstance()
								.getS3BucketName()).append("_")
						.append(Math.abs(UUID.randomUUID().hashCode()))
						.append(".jpg").toString());
	}

	
	
	/**
	 * Runs only after the server accepts the change, so user is never changed by a failed save.
	 * Height is parsed by removing "厘米", for example "170厘米" gives 170. The updated user is stored
	 * in AlarmApplication, and the host activity finishes with RESULT_OK and modifyInfo true.
	 */
	private void handChangeSuccess() {
		if (!StringUtil.isEmptyString(userNikename.getText().toString().trim())) {
			user.setUname(userNikename.getText().toString().trim());
		}
		if (!StringUtil.isEmptyString(userHeight.getText().toString().trim())) {
			user.setHeight(Integer.valueOf(userHeight.getText().toString()
					.replace("厘米", "")));
		}
		if (!StringUtil.isEmptyString(toWhere.getText().toString().trim())) {
			user.setToWhere(toWhere.getText().toString().trim());
		}
		if (!StringUtil.isEmptyString(myHometown.getText().toString().trim())) {
			user.setMyHometown(myHometown.getText().toString().trim());
		}
		if (!StringUtil.isEmptyString(uploadFileName)) {
			user.setImg(uploadFileName);
			
		}
		
		if (!TextUtils.isEmpty(userBirthday.getText().toString())) {
			user.setBirthday(userBirthday.getText().toString());
		}
		
		
		Toast.makeText(getActivity(), "修改成功~", Toast.LENGTH_SHORT).show();
		AlarmApplication
				.getInstance().setUser(user, null);
		
		Intent intent = new Intent();
		intent.putExtra("modifyInfo", true);
		getActivity().setResult(Activity.RESULT_OK,
				intent);
		getActivity().finish();
	}

	
	
	/**
	 * Skipped once the fragment is detached. Any response closes the waiting dialog, but only code
	 * 0 for REQUEST_CHANGE_USERINFO applies the edits.
	 */
	@Override
	public void handleNetWorkData(String result,int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		if (getActivity() != null) {
			dismissWaitingDialog();
			int reusltCode = JsonUtil.getCode(result);
			if (reusltCode == 0) {
				if (requestFlag == REQUEST_CHANGE_USERINFO) {
					handChangeSuccess();
				}
			}
		}
	}

	@Override
	public void HandCondtion(NearbyCondition condition) {
		if (citySelect == 0) {
			toWhere.setText(condition.cityname);
		} else {
			myHometown.setText(condition.cityname);
		}
	}
	
	

	/**
	 * Cancels any open city dialog so it does not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (citySelectDialog != null) {
			citySelectDialog.cancel();
		}
	}
	
	
	
	/**
	 * Created with the fragment on the main thread, so the clear-cache thread's message is handled
	 * there. The try absorbs getString failing if the fragment has been detached by then.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			dismissWaitingDialog();
			try {
				showInfoDialog(getString(R.string.setting_clearok));
			} catch (Exception e) {
			}
		}
	};
	
}
