/*
 * Lets the user buy coin packages. It fetches the goods list, renders one tappable row per
 * package, places an order for the tapped row, then pays through Alipay or hands the order to
 * PayCardFragment for card payment. Each server call goes through addAsyncTack with a REQUEST_
 * flag, and handleNetWorkData handles the reply by that flag. The order reply fills callBack,
 * orderID, strSign, docheckSignUrl and rechargeCardUrl, which showPayDialog and alipay read, so
 * the pay dialog appears only after an order reply is parsed. Alipay's result returns to mHandler,
 * which on success posts the signed result to docheckSignUrl and reloads the balance.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.elnera.alarm.R;
import com.elnera.alarm.alipay.AlipayUtil;
import com.elnera.alarm.alipay.BaseHelper;
import com.elnera.alarm.alipay.MobileSecurePayHelper;
import com.elnera.alarm.alipay.MobileSecurePayer;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.Goods;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.AccountDillUi;
import com.elnera.alarm.util.JsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买金币
 * 
 */
public class TicketFragment extends BaseFragment implements View.OnClickListener {

	private View cyMealLayout;
	private LinearLayout cyMeal;

	private List<Goods> creditList = new ArrayList<Goods>();
	/**
	 * Text colors for package rows by position; rows after the fourth reuse the last color.
	 */
	private int[] colors = new int[] { R.color.cy_meal_bule,
			R.color.cy_meal_dark_bule, R.color.cy_meal_purple,
			R.color.cy_meal__red };
	private TextView currenCy;
	/**
	 * Together with the fields down to rechargeCardUrl, filled from the order reply and read by
	 * the payment step.
	 */
	private String callBack;
	private String pname; // 商品名称
	private String price; // 商品价格
	private String orderID; // 订单号
	private String strSign; // 签名
	private String docheckSignUrl;
	private String rechargeCardUrl;
	/**
	 * Shown while an order or payment confirmation is pending; handleNetWorkData dismisses it and
	 * clears it on any reply.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Flags that tag each request so handleNetWorkData can tell the replies apart.
	 */
	private static final int REQUEST_BUY_SERVICE = 0;
	private static final int REQUEST_GET_GOODS = 1;
	private static final int REQUEST_PAY_SUCCESS = 2;
	private static final int REQUEST_FLAG_GET_ACCOUNT = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ticket_fragment_ui, container,
				false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		initTitleBar(R.string.mycy_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);

		currenCy = (TextView) view.findViewById(R.id.currenCy);
		view.findViewById(R.id.buycy).setOnClickListener(this);
		view.findViewById(R.id.bill).setOnClickListener(this);

		// Starts from the cached user's balance; an account reply later replaces it.
		currenCy.setText(String.valueOf(getUser().getVip().getCurrency()));
		cyMealLayout = (View) view.findViewById(R.id.cyMealLayout);
		cyMeal = (LinearLayout) view.findViewById(R.id.cyMeal);
		getGoodsInfo();
	}

	/**
	 * 获取商品列表
	 */
	private void getGoodsInfo() {
		String url = Url.getUri(Url.GOODS_INFO_URI);
		addAsyncTack(REQUEST_GET_GOODS, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * 显示商品列表
	 */
	private void showStampView(List<Goods> creditList) {
		cyMealLayout.setVisibility(View.VISIBLE);
		// Removing the old rows first keeps a redraw from adding rows on top of them.
		cyMeal.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		for (int i = 0; i < creditList.size(); i++) {
			final Goods goods = creditList.get(i);

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);

			TextView des = (TextView) view.findViewById(R.id.des);
			TextView favorable = (TextView) view.findViewById(R.id.favorable);
			TextView buy = (TextView) view.findViewById(R.id.buy);
			favorable.setText(goods.discountDes);
			// pname holds two parts split by "/": the first goes to the buy label and the second
			// to the description; with fewer parts both labels keep the layout's text.
			String[] infoStr = goods.pname.split("/");
			if (infoStr != null && infoStr.length >= 2) {
				des.setText(infoStr[1]);
				buy.setText(infoStr[0]);
			}
			// E.g. with six packages, rows 4 and 5 (zero-based) both take colors[3].
			if (i >= colors.length) {
				des.setTextColor(getResources().getColor(
						colors[colors.length - 1]));
				buy.setTextColor(getResources().getColor(
						colors[colors.length - 1]));
			} else {
				des.setTextColor(getResources().getColor(colors[i]));
				buy.setTextColor(getResources().getColor(colors[i]));
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each listener captures its own goods, so a tap orders that package, with the
					// price passed as a string.
					buyService(goods.pid, goods.pname,
							String.valueOf(goods.price));
				}
			});
			cyMeal.addView(view);
		}
	}

	/**
	 * 下单购买商品
	 */
	private void buyService(String pid, String name, String pprice) {
		StatService.onEvent(getActivity(), "ticketUI_buyService", "购买金币");
		String url = Url.getUri(Url.BUY_SERVICE_URI);
		// The pid fills the format slot of the buy URL; name and price are kept for the payment
		// step.
		url = String.format(url, pid);
		pname = name;
		price = pprice;
		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.buyservice_order_detail));
		// The dialog can't be cancelled, so the user waits until handleNetWorkData dismisses it.
		progressDialog.setCancelable(false);
		addAsyncTack(REQUEST_BUY_SERVICE, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		// Only the bill view is handled here; all other ids get just super.onClick.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bill:
			StatService.onEvent(getActivity(), "ticketUI_accountDillUi", "账单");
			startActivity(new Intent(getActivity(), AccountDillUi.class));
			break;
		}
	}

	/**
	 * 充值方式
	 */
	private void showPayDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("选择充值方式")
				.setItems(new String[] { "支付宝", "神州行充值卡", "联通充值卡",
						"电信充值卡" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 pays through Alipay; choices 1 to 3 pass that same number as
						// the card type to PayCardFragment, along with the order fields. The
						// dialog closes after any choice.
						switch (which) {
						case 0:
							alipay();
							break;
						case 1:
							PayCardFragment.startParCardActivity(
									getActivity(), 1, pname, price, callBack,
									orderID, strSign, docheckSignUrl,
									rechargeCardUrl);
							break;
						case 2:
							PayCardFragment.startParCardActivity(
									getActivity(), 2, pname, price, callBack,
									orderID, strSign, docheckSignUrl,
									rechargeCardUrl);
							break;
						case 3:
							PayCardFragment.startParCardActivity(
									getActivity(), 3, pname, price, callBack,
									orderID, strSign, docheckSignUrl,
									rechargeCardUrl);
							break;
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 获取余额
	 */
	private void getAccountInfo() {
		String url = Url.getUri(Url.ACCOUNT_INFO_URI);
		addAsyncTack(REQUEST_FLAG_GET_ACCOUNT, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Any reply, whether it succeeded or not, ends the pending progress dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}

		int resultCode = JsonUtil.getCode(result);
		// Replies with a non-zero code are ignored without any message.
		if (resultCode == 0) {
			if (requestFlag == REQUEST_GET_GOODS) {
				String dataString = JsonUtil.getString(result, "goods");
				Object resultObject = JsonUtil.json2List(dataString,
						Goods.class);
				List<Goods> totalGoodsList = (List<Goods>) resultObject;
				// A new Goods instance serves as the comparator; the sorted packages are appended
				// to creditList, so earlier entries stay.
				Collections.sort(totalGoodsList, new Goods());
				creditList.addAll(totalGoodsList);
				showStampView(creditList);
			} else if (requestFlag == REQUEST_BUY_SERVICE) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getString throws if a key is missing; the dialog is then not shown, and the
					// fields read before the missing key keep their new values.
					callBack = jsonObject.getString("callback");
					orderID = jsonObject.getString("orderID");
					strSign = jsonObject.getString("signdata");
					docheckSignUrl = jsonObject.getString("validateurl");
					rechargeCardUrl = jsonObject.getString("rechargeCardUrl");
					showPayDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestFlag == REQUEST_PAY_SUCCESS) {
				showInfoDialog(getString(R.string.pay_success2));
			} else if (requestFlag == REQUEST_FLAG_GET_ACCOUNT) {
				int currenCy2 = JsonUtil.getInt(
						JsonUtil.getString(result, "vip"), "currency");

				// The new balance is written into the user and saved through AlarmApplication,
				// then read back from the login user for display.
				User user = getUser();
				(user).getVip().setCurrency(currenCy2);
				AlarmApplication.getInstance().setUser(user, null);
				currenCy.setText(String.valueOf(AlarmApplication.getInstance()
						.getLoginUser().getVip().getCurrency()));
			}
		}
	}

	/**
	 * 支付结果回调
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1: {
					closeProgress();
					// Message 1 carries Alipay's raw result string as obj.
					String strRet = (String) msg.obj;
					Log.e("MBM PAY", strRet);
					BaseHelper.log("MBM PAY", strRet);

					try {
						// 获取交易状态码
						String tradeStatus = "resultStatus={";
						// The start skips past "resultStatus={" (14 characters) and the end stops
						// at "};memo="; e.g. "resultStatus={abc};memo={}" gives indexes 14 and 17
						// and the status "abc". If substring throws, the inner catch shows the raw
						// string.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 判断交易状态码，只有9000表示交易成功
						if (tradeStatus.equals("9000")) {
							// The result value loses its first and last characters; the part
							// before "&sign_type=" is the signed content, and sign is read from
							// the &-separated pairs with quotes removed.
							String result = BaseHelper.string2JSON(strRet, ";")
									.getString("result");

							result = result.substring(1, result.length() - 1);
							int iSignContentEnd = result.indexOf("&sign_type=");
							String signContent = result.substring(0,
									iSignContentEnd);
							JSONObject objResult = BaseHelper.string2JSON(
									result, "&");

							String signType = objResult
									.getString("sign_type").replace("\"", "");
							String sign = objResult.getString("sign").replace(
									"\"", "");

							// 通知服务器是否交易成功
							signContent = URLEncoder.encode(signContent,
									"utf-8");
							// Both signContent and sign are URL-encoded as UTF-8 because they go
							// into the query string of docheckSignUrl.
							sign = URLEncoder.encode(sign, "utf-8");
							progressDialog = ProgressDialog.show(getActivity(),
									"",
									getString(R.string.buyservice_order_success));
							progressDialog.setCancelable(false);
							addAsyncTack(REQUEST_PAY_SUCCESS, docheckSignUrl
									+ "?content=" + signContent + "&sign="
									+ sign, RestfulHelper.RequestMethod.POST);
							// The balance request is queued right after the confirmation post,
							// without waiting for its reply.
							getAccountInfo();
							
						} else {
							BaseHelper.showDialog(
									getActivity(),
									getString(R.string.pay_desc2),
									getString(R.string.pay_field)
											+ tradeStatus, R.drawable.infoicon);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						BaseHelper.showDialog(getActivity(),
								getString(R.string.pay_desc2), strRet,
								R.drawable.infoicon);
					}
				}
					break;
				default:
					break;
				}
				// The outer catch keeps any failure in this handler from escaping the message
				// loop.
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * call alipay window to pay
	 */
	public void alipay() {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
				getActivity());
		// Nothing happens when detectMobile_sp finds no component or AlipayUtil.checkInfo fails.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {
			if (!AlipayUtil.checkInfo()) {
				return;
			}
			try {
				String orderInfo = AlipayUtil.getOrderInfo(orderID, pname,
						price, callBack);
				// The one-argument encode uses the platform default charset, and the result
				// replaces the field, so later reads of strSign get the encoded form.
				strSign = URLEncoder.encode(strSign);
				String info = orderInfo + "&sign=" + "\"" + strSign + "\"" + "&"
						+ AlipayUtil.getSignType();
				Log.v("orderInfo:", info);
				MobileSecurePayer msp = new MobileSecurePayer();
				// The 1 passed here is the code that mHandler's switch handles, so the pay result
				// arrives there.
				msp.pay(info, mHandler, 1, getActivity());
			} catch (Exception ex) {
				// Any failure while building the order or starting payment ends in a short toast.
				Toast.makeText(getActivity(), R.string.remote_call_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 取消时模拟返回键
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			// A null KeyEvent goes straight to the activity's onKeyDown.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
}
