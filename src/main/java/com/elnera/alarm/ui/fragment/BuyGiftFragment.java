/*
 * Shows the gifts for sale in a grid and, when the hosting activity's intent carries a recipient
 * id and name, sends a tapped gift to that recipient. A tap checks the user's cached currency
 * against the gift's price, asks for confirmation and sends a GET request with flag 0.
 * handleNetWorkData then deducts the consumed currency from the cached user, stores a local gift
 * message and calls onBackPressed. onBackPressed returns whether a gift was sent, and the ids
 * sent, to the calling activity. giftId carries the confirmed gift from the dialog to the response
 * handler, so the handler always records the most recently confirmed gift.
 */
package com.elnera.alarm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserVipInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.adapter.BuyGiftAdapter;
import com.elnera.alarm.ui.view.MyDialog;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买礼物
 */
public class BuyGiftFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private GridView gridView;
	private TextView recharge;
	private TextView myTicketCount;
	private List<GiftInfo> giftList = new ArrayList<GiftInfo>();
	private BuyGiftAdapter adapter;
	/**
	 * Set when the send is confirmed and read again in handleNetWorkData to build the local
	 * message and fill sendGiftIDs.
	 */
	private int giftId;
	/**
	 * Recipient id from the intent; 0 when absent, which makes the price check use 0 and makes
	 * sendGift skip the request and only close the progress dialog.
	 */
	private int userID;
	private String uname;
	/**
	 * Both become meaningful only after a successful send response and are handed back to the
	 * caller in onBackPressed.
	 */
	private boolean isSendGift = false;
	private ArrayList<Integer> sendGiftIDs = new ArrayList<Integer>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.buy_gift_ui_fragment, container, false);
		// Read before initView and initData so the recipient is known before any tap can happen.
		userID = getActivity().getIntent().getIntExtra("userID", 0);
		uname = getActivity().getIntent().getStringExtra("uname");
		initView(rootView);
		initData();
		return rootView;
	}
	
	private void initView(View rootView){
		initTitleBar(R.string.buy_gift_ui_title, true, 0);
		gridView = (GridView)rootView.findViewById(R.id.gridView);
		myTicketCount = (TextView)rootView.findViewById(R.id.myTicketCount);
		recharge = (TextView)rootView.findViewById(R.id.recharge);
		
		adapter = new BuyGiftAdapter(getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		recharge.setOnClickListener(this);
	}
	
	private void initData(){
		// When the list is null the adapter is never refreshed, so the grid shows no items to tap.
		giftList = LoginRegResponseUtil.getInstance().getSaleGiftList();
		if(giftList!=null){
			adapter.refreshListView(giftList);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so the count is current after returning from the recharge
		// screen; shows 0 when the user has no vip info.
		int currency = 0;
		if(getUser().getVip()!=null){
			currency = getUser().getVip().getCurrency();
		}
		myTicketCount.setText(currency+"");
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge:
			if(getActivity().getIntent()!=null){
				getActivity().getIntent().getStringExtra("from");
			}
			
			// Opens the currency purchase screen; the new balance appears through onResume on
			// return.
			Intent intent = new Intent(getActivity(),TicketUi.class);
			startActivity(intent);
			break;
		}
		super.onClick(v);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final GiftInfo giftInfo = giftList.get(position);
		// Price and prompt stay 0 and empty without a recipient; e.g. currency 50 with exchange 30
		// opens the confirm dialog, while currency 20 opens the shortage dialog.
		int exchange = 0;
		String suffixStr = "";
		if(userID!=0){
			exchange = giftInfo.getExchange();
			suffixStr = "确定要赠送一个"+giftInfo.getName()+"给"+uname+"?";
		}
		// A user with no vip info is treated as having too little currency.
		if(getUser().getVip()!=null&&getUser().getVip().getCurrency()>=exchange){
			MyDialog.Builder builder = new MyDialog.Builder(getActivity());
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.buy_gift_dialog, null);
			ImageView giftIcon = (ImageView)dialogView.findViewById(R.id.giftIcon);
			TextView textView = (TextView)dialogView.findViewById(R.id.message);
			loadImage(LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo), giftIcon);
			textView.setText(suffixStr);
			builder.setContentView(dialogView);
			builder.setPositiveButton(getString(R.string.suredesc), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The progress dialog shown here is closed in handleNetWorkData, or
							// directly in sendGift when there is no recipient.
							showProgress(getActivity(), "请稍候", "送礼中，请稍候", false);
							giftId = giftInfo.getGiftID();
							sendGift(giftId);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.exitdesc),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setAnim(R.style.myDialogAnimStyle);
			builder.setCancelable(true);
			final MyDialog infoDialog = builder.create();
			infoDialog.setCanceledOnTouchOutside(true);
			infoDialog.show();
		}else{
			// Offers to go to the ticket screen through gotoTicket instead of sending.
			showInfoDialog(getResources().getString(R.string.gold_deficiency_buy_ticket_hint), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gotoTicket();
						}
					}, false, true);
		}
	}
	
	private void sendGift(int giftID) {
		if(userID!=0){
			String url = Url.getUri(Url.SEND_GIFT);
			// The template is filled with the recipient id first, then the gift id; flag 0 is the
			// one handleNetWorkData checks.
			url = String.format(url, userID,giftID);
			addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
		}else{
			closeProgress();
		}
	}
	
	@Override
	public void onLeftButtonClick() {
		onBackPressed();
	}
	
	@Override
	public boolean onBackPressed() {
		// A result is set only when there is a recipient; -1 equals Activity.RESULT_OK. Without a
		// recipient the activity just finishes.
		Intent intent = new Intent();
		if(userID>0){
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSendGift", isSendGift);
			if(isSendGift){
				bundle.putIntegerArrayList("sendGiftList", sendGiftIDs);
			}
			intent.putExtras(bundle);
			getActivity().setResult(-1,intent);
		}
		getActivity().finish();
		return true;
	}
	

	@Override
	public void handleNetWorkData(String json, int requestFLag) {
		super.handleNetWorkData(json, requestFLag);
		// Closed before any check so the dialog also goes away on an empty response or when the
		// fragment is detached.
		closeProgress();
		if(!StringUtil.isEmptyString(json)&& getActivity()!=null){
			int resultCode = JsonUtil.getCode(json);
			if(resultCode == 0){
				if(requestFLag == 0){
					// Balance is reduced and clamped at zero; e.g. 100 minus 30 gives 70, while 10
					// minus 30 gives 0.
					int consumeCurrency = (Integer) JsonUtil.getObject(json, "consumeCurrency");
					User user =getUser();
					int currency = 0;
					UserVipInfo userVipInfo = user.getVip();
					if(userVipInfo!=null){
						currency = userVipInfo.getCurrency();
					}else{
						// A missing vip record is replaced by a new one so the reduced balance can
						// still be stored on the user.
						userVipInfo = new UserVipInfo();
					}
					
					currency = currency - consumeCurrency;
					if(currency<0){
						currency = 0;
					}
					userVipInfo.setCurrency(currency);
					user.setVip(userVipInfo);
					// Writes the updated user back to the application so other screens see the new
					// balance.
					AlarmApplication.getInstance().setUser(user,null);
					
					myTicketCount.setText(currency+"");
					Toast.makeText(getActivity(), "礼品赠送成功~", Toast.LENGTH_SHORT).show();
					isSendGift = true;
					if(userID>0){
						// store the gift message locally (type 11, status 1)
						MessageInfoService.getInstance().insertMsgInLocal(ExpressionUtil.getGifgMsgContent(giftId), userID, 11, 1);
						sendGiftIDs.add(giftId);
					}
					// A successful send closes the screen at once, returning isSendGift and the
					// sent ids.
					onBackPressed();
				}
			}else if(resultCode == 25){
				Toast.makeText(getActivity(), "金币不足", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
