/*
 * Lets the user buy a video for a chosen number of days. initView reads the recipient, type, key
 * and title from the intent, shows the balance and requests the price list. The price response
 * builds one radio row per price and selects the first. The OK button checks the balance against
 * the selected price, confirms, and buyVideo sends the purchase using the days at checkedIndex. A
 * successful purchase deducts the returned amount from the cached user, parses the returned video,
 * opens AlarmSettingActivity with it and finishes. checkedIndex is shared between the radio
 * listeners and the purchase path.
 */
package com.elnera.alarm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.VideoPriceInfo;
import com.elnera.alarm.ui.activity.AlarmSettingActivity;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class BuyVideoFragment extends BaseFragment implements View.OnClickListener {
	private int titleId;
	/**
	 * Request flags that tell handleNetWorkData which response it is handling.
	 */
	private static final int REQUEST_GET_VIDEO_PRICES_LIST = 1;
	private static final int REQUEST_BUY_VIDEO = 2;
	private LinearLayout content;
	private List<VideoPriceInfo> videoPriceInfos = new ArrayList<VideoPriceInfo>();
	private TextView currenCy;
	/**
	 * Filled only by a successful purchase response; back() returns it to the caller when present.
	 */
	private MyVideoInfo videoInfo;
	private String paramKey;
	private int toUserId;
	private int type;
	/**
	 * Index into both videoPriceInfos and radioButtons; starts at 0 and follows the checked row.
	 */
	private int checkedIndex;
	

	/**
	 * Built in the same order as videoPriceInfos, so an index means the same price in both lists.
	 */
	private List<RadioButton> radioButtons = new ArrayList<RadioButton>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.buy_video_ui, container,
				false);
		initView(rootView);
		return rootView;
	}

	public void initView(View view) {
		titleId = getActivity().getIntent().getIntExtra("titleId",
				R.string.want_buy_video_title);
		paramKey = getActivity().getIntent().getStringExtra("paramKey");
		toUserId = getActivity().getIntent().getIntExtra("toUserId", 0);
		// Defaults: type 2, toUserId 0, and the want_buy_video_title string for the title.
		type = getActivity().getIntent().getIntExtra("type", 2);
		initTitleBar(titleId, true, 0);
		view.findViewById(R.id.buycy).setOnClickListener(this);
		view.findViewById(R.id.ok_button).setOnClickListener(this);
		
		content = (LinearLayout) view.findViewById(R.id.content);
		currenCy = (TextView) view.findViewById(R.id.currenCy);
		if (getUser().getVip() != null) {
			currenCy.setText(String.valueOf(getUser().getVip().getCurrency()));
		}
		// The price rows are added asynchronously when the response arrives.
		getVideoPriceList();
	}


	private void showVideoPriceList(){
		final int size =videoPriceInfos.size();
		for(int i=0;i<size;i++){
			final int index = i;
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.video_price_item, null);
			RadioButton radioButton =(RadioButton) view.findViewById(R.id.radioBtn);
			TextView days = (TextView)view.findViewById(R.id.days);
			days.setText(String.valueOf(videoPriceInfos.get(i).getDays())+"天 -");
			TextView cys = (TextView)view.findViewById(R.id.cys);
			cys.setText(String.valueOf(videoPriceInfos.get(i).getMoney())+"金币");
			// the button id is its index in the price list
			radioButton.setId(i);
			radioButtons.add(radioButton);
			// The buttons are not in a RadioGroup, so exclusivity is kept by hand: a newly checked
			// button records its id as checkedIndex and unchecks the rest.
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						checkedIndex = buttonView.getId();
						changeCheck(checkedIndex);
					}
				}
			});
			// Tapping anywhere on a row checks that row's button through the captured index.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					radioButtons.get(index).setChecked(true);
				}
			});
			content.addView(view);
		}
		if(!radioButtons.isEmpty()){
			// Selects the first price by default, which sets checkedIndex to 0 through the
			// listener.
			radioButtons.get(0).setChecked(true);
		}
	}
	
	private void changeCheck(int index){
		int size = radioButtons.size();
		// e.g. with 3 buttons and index 1, buttons 0 and 2 are unchecked and 1 stays checked;
		// setChecked(true) on an already checked button fires no listener, and the false changes
		// are ignored, so this does not loop.
		for(int i=0;i< size;i++){
			if(i == index){
				radioButtons.get(i).setChecked(true);
			}else{
				radioButtons.get(i).setChecked(false);
			}
		}
	}
	
	
	
	private void getVideoPriceList(){
		String url = Url.getUri(Url.GET_VIDEO_PRICE_LIST, 8002);
		// The template is filled with toUserId, then type; port 8002 is passed to Url.getUri.
		url = String.format(url,toUserId,type);
		addAsyncTack(REQUEST_GET_VIDEO_PRICES_LIST,url, RestfulHelper.RequestMethod.GET);
	}
	
	

	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
		back();
	}

	public void back() {
		// -1 equals Activity.RESULT_OK; with no purchased video the activity finishes without a
		// result.
		if (videoInfo != null) {
			Intent intent = new Intent();
			intent.putExtra("videoInfo", videoInfo);
			getActivity().setResult(-1, intent);
		}
		getActivity().finish();
	}
	
	private void buyVideo(){
		showWaitingDialog("提交中.....", false, false);
		String url = Url.getUri(Url.BUY_VIDEO, 8002);
		// Arguments are filled in order: paramKey, the selected row's days, toUserId, type.
		url =String.format(url, paramKey,videoPriceInfos.get(checkedIndex).getDays(),toUserId,type);
		addAsyncTack(REQUEST_BUY_VIDEO,url, RestfulHelper.RequestMethod.GET);
	}
	

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.buycy:
			Intent ticketIntent = new Intent(getActivity(),TicketUi.class);
			ticketIntent.putExtra("isShowExchange", true);
			startActivity(ticketIntent);
			break;

		case R.id.ok_button:
			// Nothing happens until prices have loaded, since checkedIndex would have no row to
			// point at.
			if(videoPriceInfos.size()!=0){
				// e.g. balance 100 with price 80 opens the confirm dialog; balance 50 shows the
				// shortage toast.
				if (getUser().getVip().getCurrency() >= videoPriceInfos.get(checkedIndex).getMoney()) {
					showInfoDialog("确定消耗"+videoPriceInfos.get(checkedIndex).getMoney()+"金币购买该视频"+videoPriceInfos.get(checkedIndex).getDays()+"天?",
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							buyVideo();
						}
					}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, true);
				} else {
					Toast.makeText(getActivity(), R.string.gold_deficiency_title,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	
	private void handBuyVedioResult(int delCurrency){
		User user = getUser();
		// Subtracts the server-reported amount from the cached balance, e.g. 100 minus 80 shows
		// "20金币", then writes the user back to the application.
		int currency = user.getVip().getCurrency() - delCurrency;
		currenCy.setText(currency + "金币");
		user.getVip().setCurrency(currency);
		AlarmApplication.getInstance().setUser(user, null);
	}

	@Override
	public void handleNetWorkData(String json, int requestFlag) {
		super.handleNetWorkData(json, requestFlag);
		// Returns while detached, before the waiting dialog is dismissed.
		if(getActivity() == null) return;
		dismissWaitingDialog();
		int resultCode = JsonUtil.getCode(json);
		if (resultCode == 0) {
			switch (requestFlag) {
			case REQUEST_GET_VIDEO_PRICES_LIST:
				String reusltStr =  JsonUtil.getString(json, "costToDays");
				List<VideoPriceInfo> list = (List<VideoPriceInfo>)JsonUtil.json2List(reusltStr, VideoPriceInfo.class);
				// The OK button is shown only when prices exist; showVideoPriceList still runs and
				// adds nothing for an empty list.
				if(list!=null&&list.size()>0){
					videoPriceInfos.addAll(list);
					baseBtn.setVisibility(View.VISIBLE);
				}
				showVideoPriceList();
				break;
			case REQUEST_BUY_VIDEO:
				int delCurrency = JsonUtil.getInt(json, "delCurrency");
				handBuyVedioResult(delCurrency);
				String infoStr = JsonUtil.getString(json, "video");
				videoInfo = (MyVideoInfo)JsonUtil.json2bean(infoStr, MyVideoInfo.class);
				Toast.makeText(getActivity(), "购买成功~", Toast.LENGTH_SHORT).show();
				// Passes the purchased video and mode 3 to AlarmSettingActivity, then finishes
				// this screen instead of returning a result.
				Intent intent = new Intent(getActivity(),AlarmSettingActivity.class);
				intent.putExtra("videoInfo", videoInfo);
				intent.putExtra("mode", 3);
				startActivity(intent);
				getActivity().finish();
				break;
			}
		} else {
			// Failed price-list requests are silent; purchase failures show a toast chosen by
			// code, with 29 and 25 having their own messages.
			if(requestFlag == REQUEST_BUY_VIDEO){
				if(resultCode == 29){
					Toast.makeText(getActivity(), "购买失败,该视频已经被删除~", Toast.LENGTH_SHORT).show();
				}else if(resultCode == 25){
					Toast.makeText(getActivity(), "购买失败,您的余额不足~", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "操作失败~", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
