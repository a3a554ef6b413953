/*
 * Asks a user logging in for the first time to set an avatar and a nickname before reaching
 * MainUi2. initView shows any existing avatar and marks it as present; tapping the avatar opens
 * ImgUploadUtil's source dialog, and onActivityResult crops the chosen or captured picture and
 * previews it. onRightButtonClick requires an avatar and a valid nickname. It then either uploads
 * the new picture with FileUploadTask and sends the stored name with the nickname through
 * postUploadHead, or sends only the nickname. Both paths POST CHANGE_USERINFO with flag 0, and
 * handleNetWorkData clears the first-login flag and opens MainUi2 on result code 0.
 */
package com.elnera.alarm.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.view.RoundedImageView;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * 美步眯新用户登录设置昵称头像界面
 * 
 */
public class SetMeibuMeiHeadImgAndNicFragment extends BaseFragment implements View.OnClickListener
{
	private RoundedImageView headImg;
	private EditText nameEditText;
	
	private ProgressDialog progressDialog;
	private final static int REQUEST_UPLOAD_HEAD = 1;
	
	/**
	 * Server-side name of the uploaded picture: the part of the returned file name after its first
	 * slash.
	 */
	private String uploadFileName;
	
	/**
	 * True once an avatar exists, either from the server at load time or from a finished crop;
	 * submit is refused while it is false.
	 */
	private boolean meibumeiHasHeadImg = false;
	
	/**
	 * Set only after a crop, so that submit uploads the new file instead of sending the nickname
	 * alone.
	 */
	private boolean hasSetNewHeadImg = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.set_meibumei_headimg_nic_layout, container, false);
		initView(view);
		
		return view;
	}
	
	public void initView(View view)
	{
		// 初始化标题栏
		initTitleBar(R.string.set_meibumei_headimg_nic, false, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setText(R.string.suredesc_title);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setTextColor(getResources().getColor(R.color.orange));
		
		nameEditText = (EditText) view.findViewById(R.id.nameEditText);
		
		headImg = (RoundedImageView) view.findViewById(R.id.headImg);
		
		User user = AlarmApplication.getInstance().getLoginUser();
		if (!StringUtil.isEmptyString(user.getImg()))
		{
			meibumeiHasHeadImg = true;
			// The avatar path is user id, separator, then image name; the sex argument is fixed at
			// 1.
			loadHeadImage(user.getUserID() + File.separator + user.getImg(), headImg, 1);
		}
		
		headImg.setOnClickListener(this);
		nameEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Index 2 is the right-hand drawable; once typing starts, any such drawable is
				// removed and the text and hint colours are reset to grey.
				if (nameEditText.getCompoundDrawables()[2] != null)
				{
					nameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					nameEditText.setTextColor(Color.parseColor("#555555"));
					nameEditText.setHintTextColor(Color.parseColor("#555555"));
				}
				else
				{
					nameEditText.setHintTextColor(Color.parseColor("#555555"));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
	}
	
	private String readyComitData()
	{
		// Builds only the uname parameter for appending to the CHANGE_USERINFO url; for example,
		// the nickname "a b" becomes "&uname=a+b".
		String s = "";
		
		String name = nameEditText.getText().toString().trim();
		
		try
		{
			name = URLEncoder.encode(name, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		s += ("&uname=" + name);
		
		return s;
	}
	
	@Override
	public void onLeftButtonClick()
	{
		super.onLeftButtonClick();
	}
	
	@Override
	public void onRightButtonClick()
	{
		if (!meibumeiHasHeadImg)
		{
			Toast.makeText(getActivity(), "请设置头像", 0).show();
			return;
		}
		// isValidateUname returns null for an acceptable name; otherwise nothing is sent from
		// here.
		if (StringUtil.isValidateUname(nameEditText) == null)
		{
			showWaitingDialog("正在提交数据，请稍候", true);
			// A new crop is uploaded first from the last camera file path, and the user-info POST
			// then follows from the upload callback.
			if (hasSetNewHeadImg)
				uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
			else
			{
				String urlString = Url.getUri(Url.CHANGE_USERINFO) + readyComitData();
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "修改用户数据：" + urlString);
				addAsyncTack(0, urlString, RestfulHelper.RequestMethod.POST);
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// 选择头像来源
		switch (v.getId())
		{
			case R.id.headImg:
				ImgUploadUtil.showImgSourceMemberDialog(this, getResources().getString(R.string.upload_head_title));
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode 不为0 说明操作没有被取消
		if (0 != resultCode)
		{
			switch (requestCode)
			{
				// 打开系统相册，选取已有的照片而不是拍照
				case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
					// The picked Uri replaces the stored camera Uri; with no data, the Uri stored
					// earlier is cropped instead.
					if (data != null && data.getData() != null)
					{
						// data.getData()为Uri
						ImgUploadUtil.setCamaraUri(data.getData());
					}
				// Reached by fall-through from the gallery case as well as directly after a photo
				// is taken, so both sources go to cropping.
				case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
					ImgUploadUtil.showCropImage(this);
					break;
				// 裁剪完成，显示新头像
				case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
					try
					{
						// The crop output is read back from the stored Uri. If decoding yields
						// null, the flags are still set, but an exception skips them.
						Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(
										ImgUploadUtil.getLastCamaraUri()));
						if (bitmap != null)
						{
							headImg.setImageBitmap(bitmap);
						}
						hasSetNewHeadImg = true;
						meibumeiHasHeadImg = true;
					}
					catch (Exception e)
					{
					}
					break;
			}
		}
		else if (null != data)
		{
			String errorString = data.getStringExtra("error");
			// 错误信息
			if (!StringUtil.isEmptyString(errorString))
			{
				showInfoDialog(errorString);
			}
		}
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag)
	{
		super.handleNetWorkData(result, requestFlag);
		// This also closes the waiting dialog opened in onRightButtonClick for the upload path,
		// since that POST's reply arrives here too.
		dismissWaitingDialog();
		int resultCode = JsonUtil.getCode(result);
		
		if (requestFlag == 0)
		{
			if (resultCode == 0)
			{
				// Clears the first-login flag before moving on to MainUi2.
				AlarmApplication.getInstance().setMeiBuMeiLoginFirst(false);
				Intent intent = new Intent(getActivity(), MainUi2.class);
				startActivity(intent);
				getActivity().finish();
			}
			else
			{
				showInfoDialog("数据提交失败,请重试~");
			}
		}
	}
	
	private void uploadPhoto(String filePath)
	{
		FileUploadTask task = new FileUploadTask(new FileUploadTask.FileUploadCb()
		{
			@Override
			public void publishProgress(long uploadProgress, long totalSize)
			{
			}
			
			@Override
			public void execFileUploadCb(boolean result, String errStr, String filename)
			{
				if (null != progressDialog)
				{
					progressDialog.dismiss();
					progressDialog.cancel();
					progressDialog = null;
				}
				if (result)
				{
					// The returned name must contain a slash: "42/x_123.jpg" yields uploadFileName
					// "x_123.jpg", and a name without one counts as a failed upload.
					int index = filename.indexOf("/");
					if (-1 != index)
					{
						String imgFileName = filename.substring(index + 1);
						uploadFileName = imgFileName;
						postUploadHead();
					}
					else
					{
						dismissWaitingDialog();
						showInfoDialog("照片上传失败,请重试~");
					}
				}
				else
				{
					dismissWaitingDialog();
					showInfoDialog("照片上传失败,请重试~");
				}
			}
		});
		StringBuilder fileNameSb = new StringBuilder();
		// The remote name is user id, slash, bucket name, underscore, the absolute UUID hash, then
		// .jpg, as in 42/name_123456.jpg.
		fileNameSb.append(getUser().getUserID()).append("/");
		fileNameSb.append(AlarmApplication.getInstance().getS3BucketName()).append("_");
		fileNameSb.append(Math.abs(UUID.randomUUID().hashCode()));
		fileNameSb.append(".jpg");
		task.runTask(filePath, fileNameSb.toString());
	}
	
	private void postUploadHead()
	{
		String name = nameEditText.getText().toString().trim();
		try
		{
			name = URLEncoder.encode(name, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		StringBuffer urlBuffer = new StringBuffer(Url.getUri(Url.CHANGE_USERINFO));
		
		// The img parameter is added only once an upload has set a name; uname is always sent.
		if (uploadFileName != null)
		{
			urlBuffer.append("&img=" + uploadFileName);
		}
		urlBuffer.append("&uname=" + name);
		
		// Uses flag 0, like the nickname-only path, so handleNetWorkData treats both replies the
		// same way.
		addAsyncTack(0, urlBuffer.toString(), RestfulHelper.RequestMethod.POST);
	}
}
