/*
 * Shows one custom-video request, identified by the `recordID`, `key` and `type` extras on the
 * host activity's intent. It loads the details from the server and fills the views according to
 * the request's state. Only in state 0 are the reject and accept buttons wired. Reject asks for a
 * reason in a dialog and POSTs it. Accept opens the recorder activity for a result. Either success
 * sets `RESULT_OK` with the `recordID` on the host activity and finishes it.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.ApplyCustomVideoDetails;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

/**
 * 
 * @Description: 定制视频请求处理界面
 */
public class CustomVideoApplyDetailsFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Request flags that let `handleNetWorkData` tell the details fetch apart from the reject
	 * POST.
	 */
	private static final int GET_VIDEO_DETAILS = 1;
	private long recordID;
	private String key;
	private int type;
	
	private ImageView photo;
	private TextView uname;
	private TextView createTime;
	private TextView days;
	private TextView dayTitle;
	private TextView customInfo;
	private TextView content;
	private View handleLayout;
	private TextView contentTitle;
	private View repulseCustom;
	private View acceptCustom;
	private ApplyCustomVideoDetails customVideoDetails;

	private static final int REPULSE_APPLY = 3;
	/**
	 * Created lazily on the first reject tap and reused after that, so typed text persists unless
	 * it is cancelled.
	 */
	private Dialog Dialog;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View view=inflater.inflate(R.layout.handle_customvideo_apply_ui, container,false);
		initView(view);
		// `showViewByType` depends on `type`, which `initView` has just read from the intent, and
		// it runs before any details arrive.
		showViewByType(type);
		getCustomVideDetails();
		return view;
	}
	
	
	public void initView(View view){
		// A missing `type` extra defaults to 1, which `showViewByType` treats as the non-handling
		// case.
		recordID=getActivity().getIntent().getLongExtra("recordID", 0);
		key=getActivity().getIntent().getStringExtra("key");
		type=getActivity().getIntent().getIntExtra("type", 1);
		initTitleBar(R.string.details_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		photo=(ImageView) view.findViewById(R.id.photo);
		uname=(TextView) view.findViewById(R.id.uname);
		createTime=(TextView) view.findViewById(R.id.createTime);
		days=(TextView) view.findViewById(R.id.days);
		dayTitle=(TextView) view.findViewById(R.id.dayTitle);
		customInfo=(TextView) view.findViewById(R.id.customInfo);
		content=(TextView) view.findViewById(R.id.content);
		contentTitle=(TextView) view.findViewById(R.id.contentTitle);
		handleLayout=view.findViewById(R.id.handleLayout);
		repulseCustom=view.findViewById(R.id.repulseCustom);
		acceptCustom=view.findViewById(R.id.acceptCustom);
		
	}
	
	private void showViewByType(int type){
		if(type==2){
			contentTitle.setText("Ta的要求");
			handleLayout.setVisibility(View.VISIBLE);
		}else{
			contentTitle.setText("我的要求");
			handleLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * `customVideoDetails` is non-null here, because the accept button gets its listener only in
	 * `initDataByState`, after the details are parsed.
	 */
	public void acceptCustom(){
	    Intent intent=new Intent(getActivity(), FFmpegRecorderActivity.class);
	    intent.putExtra("maxRecordTime", 9000);
	    intent.putExtra("type", 2);
	    intent.putExtra("recordID", customVideoDetails.recordID);
		startActivityForResult(intent, 1);	
	}
	
	/**
	 * The reason is URL-encoded because it is appended to the query string. The same `recordID`
	 * from the intent identifies the request.
	 */
	private void repulseCustom(String repulseStr){
		StringBuilder url=new StringBuilder(Url.getUri(Url.HANDLE_REUQEST_CUSTOM_APPLY));
		url.append("&recordID=").append(recordID).append("&status=").append(1).
			append("&msg=").append(URLEncoder.encode(repulseStr));
		showWaitingDialog("操作中....", false);
		addAsyncTack(REPULSE_APPLY, url.toString(), RestfulHelper.RequestMethod.POST);
	}
	
	/**
	 * @Description: 初始化数据
	 */
	private void initDataByState(){
		loadImage(customVideoDetails.user.getUserID()+File.separator+customVideoDetails.user.getImg(), photo);
		uname.setText(customVideoDetails.user.getUname());
		content.setText(customVideoDetails.content);
		createTime.setText("定制时间:"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(customVideoDetails.createTime));
		
		switch (customVideoDetails.state) {
		case 0:
			/**
			 * 未处理
			 */
			if(type==2){
				customInfo.setText("接受定制可增加"+customVideoDetails.glamour+"魅力值");
			}else{
				customInfo.setText("等待中,已支付"+customVideoDetails.currency+"金币,可增加"+customVideoDetails.consumeCurrency+"土豪值");
			}
			
			// The remaining time is shown as hours, rounded up. For example, 5,459,000 ms becomes
			// 5459 s, then 90 whole minutes (long division), then 1.5 hours, which rounds up to 2.
			int hours = (int) Math.ceil((customVideoDetails.expiredTime-customVideoDetails.now)/1000L/60L/60.0);
			days.setText(String.valueOf(hours));
			
			// Only state 0 attaches click listeners, so in the other states the buttons keep their
			// layout state and do nothing from this class.
			repulseCustom.setVisibility(View.VISIBLE);
			acceptCustom.setVisibility(View.VISIBLE);
			
			repulseCustom.setOnClickListener(this);
			acceptCustom.setOnClickListener(this);
			
			break;
		case 1:
			/**
			 * 已拒绝
			 */
			if(type==2){
				customInfo.setText("对方支付的"+customVideoDetails.currency+"金币已退还");
			}else{
				customInfo.setText("您支付的"+customVideoDetails.currency+"金币已退还");
			}
			
			days.setVisibility(View.GONE);
			dayTitle.setText(R.string.already_refuse_title);
			
			
			break;
			
		case 2:
			/**
			 * 已通过
			 */
			if(type==2){
				customInfo.setText("已增加"+customVideoDetails.glamour+"魅力值");
			}else{
				customInfo.setText("已增加"+customVideoDetails.consumeCurrency+"土豪值");
			}
			
			dayTitle.setVisibility(View.GONE);
			days.setText(R.string.already_succeed_title);
			
			break;
			
		case 3:
			/**
			 * 已过期
			 */
			if(type==2){
				customInfo.setText("对方支付的"+customVideoDetails.currency+"金币已退还");
			}else{
				customInfo.setText("您支付的"+customVideoDetails.currency+"金币已退还");
			}
			
			days.setVisibility(View.GONE);
			dayTitle.setText(R.string.already_expire_title);
			
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Cancel hides the dialog and clears the text. OK sends the trimmed reason only if it is not
	 * blank. The window width is 85% of `Constant.screenWidth`.
	 */
	private void showRepulseDialog(){
		if(Dialog==null){
			Dialog=new Dialog(getActivity(), R.style.MyDialog);
			Dialog.setContentView(R.layout.send_repulse_custom_dialog);
			Dialog.setCancelable(true);
			Dialog.setCanceledOnTouchOutside(false);
			final EditText messageView= (EditText) Dialog.findViewById(R.id.message);
			Button okBtn=(Button) Dialog.findViewById(R.id.ok_button);
			Button cancelBtn=(Button) Dialog.findViewById(R.id.cancel_button);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog.dismiss();
					messageView.setText("");
				}
			});
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A blank reason shows a toast and keeps the dialog open.
					if(StringUtil.isEmptyString(messageView.getText().toString().trim())){
						Toast.makeText(getActivity(), "请输入拒绝理由~", Toast.LENGTH_SHORT).show();
					}else{
						Dialog.dismiss();
						showWaitingDialog("正在发送请求，请稍后...", false);
						repulseCustom(messageView.getText().toString().trim());
					}
				}
			});
			
			Window dialogWindow = Dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
			lp.width = (int) (Constant.screenWidth * 0.85); // 宽度设置为屏幕的0.85
			dialogWindow.setAttributes(lp); 
			 dialogWindow.setWindowAnimations(R.style.myDialogAnimStyle);
		}
		Dialog.show();
	}
	
	
	private void getCustomVideDetails() {
		
		String url=Url.getUri(Url.GET_CUSTOMVIDEO_REQUEST_DETAILS);
		url=String.format(url, recordID);
		// `true` is passed for this waiting dialog, unlike the `false` used for the reject
		// request.
		showWaitingDialog("加载中...", true);
		addAsyncTack(GET_VIDEO_DETAILS, url, RestfulHelper.RequestMethod.GET);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.repulseCustom:
			showRepulseDialog();
			
			break;
		case R.id.acceptCustom:
			acceptCustom();
			
			break;
		default:
			
			break;
		}
	}
	/**
	 * Returns `recordID` so the list screen can remove this request from its data.
	 */
	private void handleSuccess(){
		Intent intent=new Intent();
		intent.putExtra("recordID", recordID);
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
	}
	@Override
	public void handleNetWorkData(String result, int requestFlag) {	

		super.handleNetWorkData(result, requestFlag);
		if(getActivity()!=null){
			// Dismissed for both request kinds and for success or failure alike.
			dismissWaitingDialog();
			int resultCode=JsonUtil.getCode(result);
			if(resultCode==0){
				// Any successful flag other than `GET_VIDEO_DETAILS` is the reject POST, since
				// only these two requests are sent.
				if(requestFlag==GET_VIDEO_DETAILS){
					String resultStr=JsonUtil.getString(result, "customEvent");
					Object  object=JsonUtil.json2bean(resultStr, ApplyCustomVideoDetails.class);
					if(object!=null){
						customVideoDetails=(ApplyCustomVideoDetails) object;
						initDataByState();
					}
					
				}else{
					Toast.makeText(getActivity(), "拒绝成功~", Toast.LENGTH_SHORT).show();
					handleSuccess();
				}
			}else{
				// A failed details fetch has no message of its own; only a failed reject shows a
				// toast.
				if(requestFlag==REPULSE_APPLY){
					Toast.makeText(getActivity(), "拒绝失败,请重试~", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK from the recorder started by `acceptCustom` counts as handling the request, so the
		// same result is passed up.
		if(resultCode==Activity.RESULT_OK){
			handleSuccess();
		}else{
			return;
		}
	}
}
