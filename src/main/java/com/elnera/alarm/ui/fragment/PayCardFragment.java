/*
 * Runs a prepaid card payment screen for one order. It reads the order from the launching intent
 * and builds the card face values for the chosen channel that cover the price. The user picks a
 * value and enters a serial and a password, whose lengths are checked per channel, and pay sends a
 * GET request to the recharge URL. handleNetWorkData sorts responses by request flag. A successful
 * payment starts a 3 second delay; the handler then requests account info, and the reply updates
 * the stored user's currency, while failure codes become readable messages.
 */
package com.elnera.alarm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.Account;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.model.UserVipInfo;
import com.elnera.alarm.ui.activity.PayCardUi;
import com.elnera.alarm.util.JsonUtil;

import java.util.ArrayList;

public class PayCardFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Channel codes come from the "channel" extra. They pick the face value list and the length
	 * rules, and pay sends the code as the channel parameter.
	 */
	public static final int CHINA_MOBILE_TYPE = 1;
	public static final int UNICOM_TYPE = 2;
	public static final int CHINA_NET_TYPE = 3;
	
	private ImageView typeImage;
	private TextView coinPriceText;
	private TextView priceText;
	private TextView giveCoinText;
	private TextView selectPriceText;
	private EditText cardNumEditText;
	private EditText cardPwdEditText;
	private View submitBtn;
	
	private float price;
	private String pname;
	private String callBack;
	private String orderID;
	private String strSign;
	private String docheckSignUrl;
	private String rechargeCardUrl;
	
	/**
	 * Each list is in ascending order. setPriceList keeps only values at or above the order price,
	 * so every choice covers the order.
	 */
	private Integer[] unicomPriceList = {20, 30, 50, 100, 200, 300, 500};
	private Integer[] chinaMobilePriceList = {10, 20, 30, 50, 100, 200, 300, 500};
	private Integer[] chinaNetPriceList = {10, 20, 30, 50, 100, 200};
	/**
	 * Both lists are filled together in the same order, so one index, priceIndex, refers to the
	 * same face value in each.
	 */
	private ArrayList<String> priceStrList = new ArrayList<String>();
	private ArrayList<Integer> priceIntList = new ArrayList<Integer>();
	/**
	 * -1 means no face value chosen yet. refreshSendCoinView does nothing and submit is refused
	 * until the selection dialog sets it.
	 */
	private int priceIndex = -1;
	private int channel = 0;
	/**
	 * Request flags are passed to addAsyncTack and come back in handleNetWorkData to tell the two
	 * responses apart.
	 */
	private static final int PAY_19 = 1;
	
	private static final int REQUEST_FLAG_GET_ACCOUNT = 3;
	private static final int REQUEST_PAY_SUCCESS = 2;
	
	/**
	 * Handles the delayed message sent after a successful payment response. It closes the waiting
	 * dialog, shows the notice, then asks for account info so the currency refreshes.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			dismissWaitingDialog();
			showInfoDialog("订单已提交处理，最终结果会通过小秘书提醒您，请保持网络畅通，耐心等候");
			getAccountInfo();
		};
	};
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.pay_card_ui, container, false);
		initView(rootView);
		return rootView;
	}
	
	public void initView(View view)
	{
		// 初始化标题
		initTitleBar(R.string.pay_desc, true, 0);
        baseback.setText("");
        baseback.setBackgroundResource(R.drawable.btn_left_selector);
        
        // 提交过来的充值信息
		pname = getActivity().getIntent().getStringExtra("pname");
		String priceStr = getActivity().getIntent().getStringExtra("price");
		// parseFloat throws if the extra is missing or not a number, so callers must always pass
		// price as a numeric string.
		price = Float.parseFloat(priceStr);
		callBack = getActivity().getIntent().getStringExtra("url");
		orderID = getActivity().getIntent().getStringExtra("orderID");
		strSign = getActivity().getIntent().getStringExtra("strSign");
		docheckSignUrl= getActivity().getIntent().getStringExtra("docheckSignUrl");
		rechargeCardUrl=getActivity().getIntent().getStringExtra("rechargeCardUrl");
		
		// The channel defaults to CHINA_MOBILE_TYPE when the intent has no channel extra.
		channel = getActivity().getIntent().getIntExtra("channel", CHINA_MOBILE_TYPE);
		
		// 获取view
		typeImage = (ImageView)view.findViewById(R.id.typeImage);
		coinPriceText = (TextView)view.findViewById(R.id.coinPriceText);
		priceText = (TextView)view.findViewById(R.id.priceText);
		giveCoinText = (TextView)view.findViewById(R.id.giveCoinText);
		selectPriceText = (TextView)view.findViewById(R.id.selectPriceText);
		cardNumEditText = (EditText)view.findViewById(R.id.cardNumEditText);
		cardPwdEditText = (EditText)view.findViewById(R.id.cardPwdEditText);
		submitBtn = view.findViewById(R.id.submitBtn);
		
		// 刷新界面控件值
		coinPriceText.setText(pname);
		priceText.setText("商品金额:" + price + "元");
		
		if (pname.contains("超级"))
		{
			
		}
		else if (pname.contains("金币"))
		{
			
		}
		
		// The lists must exist before refreshSendCoinView runs. With priceIndex still -1 nothing
		// is shown here; the text appears only after a selection.
		setPriceList();
		refreshSendCoinView();
		
		// 设置监听事件
		selectPriceText.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}
	
	/**
	 * 设置充值列表面值
	 */
	private void setPriceList()
	{
		// Example: a price of 25 on UNICOM_TYPE keeps 30 through 500. A price of 250 on
		// CHINA_NET_TYPE keeps nothing, which leaves the dialog empty and submit blocked. Any
		// other channel value also leaves both lists empty.
		if (channel == UNICOM_TYPE)
		{
			for (Integer listPrice : unicomPriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				}
			}
		}
		else if (channel == CHINA_MOBILE_TYPE)
		{
			for (Integer listPrice : chinaMobilePriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				}
			}
		}
		else if (channel == CHINA_NET_TYPE)
		{
			for (Integer listPrice : chinaNetPriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				}
			}
		}
	}
	
	/**
	 * 刷新额外送金币view
	 */
	private void refreshSendCoinView()
	{
		if (priceIndex >= 0)
		{
			int listPrice = priceIntList.get(priceIndex);
			// Example: face value 30 and price 25.5 give remain 4.5, then 450.0 coins, shown with
			// the float's decimal.
			float remain = listPrice - price;
			if (remain >= 0)
			{
				remain *= 100;
				giveCoinText.setText("所剩的余额将另增送:" + remain + "金币");
				selectPriceText.setText(priceStrList.get(priceIndex));
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.selectPriceText:
			showSelectPriceDialog();
			break;
		case R.id.submitBtn:
			if (priceIndex < 0)
			{
				Toast.makeText(getActivity(), "请先选择充值卡面额", Toast.LENGTH_SHORT).show();
				break;
			}
			// 判断序列号和密码长度是否合法
			String xlh = cardNumEditText.getText().toString().trim();
			String pwd = cardPwdEditText.getText().toString().trim();
			// Lengths are checked after trimming, with fixed serial and password lengths per
			// channel. A channel outside the three codes skips this check.
			if (channel == UNICOM_TYPE)
			{
				if (xlh.length() != 15 || pwd.length() != 19)
				{
					Toast.makeText(getActivity(), "请输入正确的序列号和密码", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			else if (channel == CHINA_MOBILE_TYPE)
			{
				if (xlh.length() != 17 || pwd.length() != 18)
				{
					Toast.makeText(getActivity(), "请输入正确的序列号和密码", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			else if (channel == CHINA_NET_TYPE)
			{
				if (xlh.length() != 19 || pwd.length() != 18)
				{
					Toast.makeText(getActivity(), "请输入正确的序列号和密码", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// This local price hides the field. It is the chosen face value, not the order price,
			// and it is what pay sends.
			int price = priceIntList.get(priceIndex);
			showWaitingDialog("请稍候", true);
			pay(price, xlh, pwd);
			break;
		}
	}
	
	private void showSelectPriceDialog()
	{
		// The item index the dialog reports equals the list index, so it can be stored directly as
		// priceIndex.
		String[] list = (String[])priceStrList.toArray(new String[]{});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle("选择面额")
						.setItems(list, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								priceIndex = which;
								refreshSendCoinView();
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null);
		builder.show();
	}
	
	private void pay(int price, String xlh, String pwd) 
	{
		// The doubled plus is a unary plus on channel and leaves its value unchanged. All values
		// are joined into the query string as they are.
		String urlString = rechargeCardUrl + "?channel=" +
				+channel + "&orderId=" + orderID + "&price=" + price + "&xlh=" + xlh + "&pwd=" + pwd
				+ "&appID=" + Constant.APPID;
		addAsyncTack(PAY_19, urlString,
				RestfulHelper.RequestMethod.GET);
	}
	
    @Override
    public void handleNetWorkData(String result, int requestFlag) {
    	// The waiting dialog is closed for every response before the result is read. A payment
    	// success then opens it again.
    	dismissWaitingDialog();
        super.handleNetWorkData(result, requestFlag);
        int resultCode = JsonUtil.getCode(result);
        // Code 0 means success.
        if (resultCode == 0) 
        {
        	if (requestFlag == PAY_19)
        	{
        		showWaitingDialog("正在提交订单...", true);
        		// The empty message fires the handler after 3000 ms, keeping the waiting dialog up
        		// meanwhile.
        		handler.sendEmptyMessageDelayed(0, 3000);
        	}
        	else if (requestFlag == REQUEST_FLAG_GET_ACCOUNT) 
        	{
        		String accountStr = JsonUtil.getString(result,"vip");
                Object accountObject = JsonUtil.json2bean(accountStr, Account.class);
                // Only the currency is copied into the user's VIP info, which is created when
                // absent. The user is then stored back through the application.
                if (accountObject != null) {
                    Account account = (Account) accountObject;
                    User user = getUser();
                    UserVipInfo userVipInfo = user.getVip();
                    if (userVipInfo == null) {
                        userVipInfo = new UserVipInfo();
                    }
                    userVipInfo.setCurrency(account.getCurrency());
                    user.setVip(userVipInfo);
                    AlarmApplication.getInstance().setUser(user, null);
                }
			}
        }
        else if (requestFlag == PAY_19)
        {
        	// Only code 1 is turned into a message; any other non-zero code on a payment shows
        	// nothing here.
        	if (resultCode == 1)
        	{
        		// payResultCode stays 0 if "result" is missing or not an Integer, which leads to
        		// the default unknown error message.
        		int payResultCode = 0;
        		try {
        			payResultCode = (Integer)JsonUtil.getObject(result, "result");
				} catch (Exception e) {
					e.printStackTrace();
				}
        		String warnStr = "";
        		switch (payResultCode) {
				case 10014:warnStr = "金额格式异常";
					break;
				case 10016:warnStr = "该订单支付已成功，不能重复提交";
					break;
				case 10076:warnStr = "该订单支付已失败，不能重复提交";
					break;
				case 10120:warnStr = "该订单正在处理中";
					break;
				case 10123:warnStr = "协议输入参数有误";
					break;
				case 11111:warnStr = "MD5验证失败或订单参数有误";
					break;
				case 82009:warnStr = "卡号密码加解密失败";
					break;
				default:warnStr = "未知错误，支付失败";
					break;
				}
        		showInfoDialog(warnStr);
        	}
        }
    }

    private void getAccountInfo(){
        String url = Url.getUri(Url.ACCOUNT_INFO_URI);
        addAsyncTack(REQUEST_FLAG_GET_ACCOUNT, url, RestfulHelper.RequestMethod.GET);
    }
    
	/**
	 * Starts the screen with the extras initView reads. The keys must match, the callback is
	 * stored under "url", and price goes as a string because initView parses it.
	 */
	public static void startParCardActivity(Context context, int channel,
			String pname, String price, String callBack, String orderID,
			String strSign, String docheckSignUrl, String rechargeCardUrl) {
		Intent intent = new Intent(context, PayCardUi.class);
		intent.putExtra("channel", channel);
		intent.putExtra("pname", pname);
		intent.putExtra("price", price);
		intent.putExtra("url", callBack);
		intent.putExtra("orderID", orderID);
		intent.putExtra("strSign", strSign);
		intent.putExtra("docheckSignUrl", docheckSignUrl);
		intent.putExtra("rechargeCardUrl", rechargeCardUrl);
		context.startActivity(intent);
	}
	
	/**
	 * Turns a dialog cancel into a back key press on the given activity, passing a null KeyEvent.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener{

		Activity mcontext;
		public AlixOnCancelListener(Activity context){
			mcontext = context;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
}
