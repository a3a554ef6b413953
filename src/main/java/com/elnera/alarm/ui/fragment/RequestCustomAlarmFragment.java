/*
 * Lets the user ask another user for a custom video by entering a request text and an offered
 * amount of currency; the target's avatar, name, id and sex arrive as extras on the host
 * activity's intent. initView fills the header and pre-fills the amount with the minimum cost from
 * LoginRegResponseUtil. The title bar's right button runs onRightButtonClick, which checks the
 * text and the amount against the user's balance and that minimum before postRequestCustom queues
 * a POST tagged REQUEST_CUSTOM. handleNetWorkData receives the reply, and on result code 0 deducts
 * the server-reported delCurrency from the cached user and closes the activity.
 */
package com.elnera.alarm.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.ToastShowUtil;

import java.io.File;
import java.net.URLEncoder;

/**
 * 求定制界面
 * 
 */
public class RequestCustomAlarmFragment extends BaseFragment implements View.OnClickListener
{
	// 目标用户的数据参数
	private String headImg, userName;
	/**
	 * userId defaults to 0 and sex to 1 when the intent lacks them; sex 1 selects the male icon,
	 * and any other value selects the female one.
	 */
	private int userId, sex;
	
	/**
	 * Request flag passed to addAsyncTack and matched again in handleNetWorkData to route the
	 * reply.
	 */
	private final static int REQUEST_CUSTOM = 1;
	
	private EditText askforContent, money;
	
	private ImageView photo;
	
	private TextView uname, leastMoney;
	
	ToastShowUtil showUtil;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.request_customalarm_ui, container, false);
		initView(view);
		showUtil = new ToastShowUtil(getActivity());
		return view;
	}
	
	@Override
	public void onRightButtonClick()
	{
		// An empty request text stops here with a toast, and nothing is sent.
		if (StringUtil.isEmptyString(askforContent.getText().toString()))
		{
			showUtil.showToast("请输入您的求定制视频要求哦~");
		}
		else
		{
			int money;
			
			// An empty amount field counts as 0, which then fails the minimum-cost check unless
			// that cost is 0 or less.
			if (StringUtil.isEmptyString(RequestCustomAlarmFragment.this.money.getText().toString()))
			{
				money = 0;
			}
			else
			{
				money = Integer.valueOf(RequestCustomAlarmFragment.this.money.getText().toString());
			}
			
			// Balance is checked before the minimum: with balance 50 and minimum 20, an offer of
			// 60 opens the top-up dialog, 10 shows the minimum hint, and 30 is posted.
			if (money > getUser().getVip().getCurrency())
			{
				showInfoDialog(getResources().getString(R.string.gold_deficiency_goto_ticket_hint),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										Intent intent = new Intent(getActivity(), TicketUi.class);
										intent.putExtra("isShowExchange", true);
										startActivity(intent);
									}
								}, true, true);
			}
			else if (money < LoginRegResponseUtil.getInstance().getVideoCustomCost())
			{
				// Duration 0 equals Toast.LENGTH_SHORT; the minimum cost is formatted into the
				// hint text.
				Toast.makeText(
								getActivity(),
								String.format(getResources().getString(R.string.custom_money_hint_title),
												LoginRegResponseUtil.getInstance().getVideoCustomCost()), 0).show();
			}
			else
			{
				postRequestCustom(money);
			}
		}
	}
	
	public void initView(View view)
	{
		// 获取目标用户数据
		headImg = getActivity().getIntent().getStringExtra("headImg");
		userName = getActivity().getIntent().getStringExtra("userName");
		userId = getActivity().getIntent().getIntExtra("userId", 0);
		sex = getActivity().getIntent().getIntExtra("sex", 1);
		
		initTitleBar(R.string.request_custom_title, true, 0);
		
		// The right button acts as submit and is handled by onRightButtonClick.
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(R.string.suredesc);
		
		photo = (ImageView) view.findViewById(R.id.photo);
		uname = (TextView) view.findViewById(R.id.uname);
		
		leastMoney = (TextView) view.findViewById(R.id.leastMoney);
		
		askforContent = (EditText) view.findViewById(R.id.askforContent);
		money = (EditText) view.findViewById(R.id.money);
		
		photo.setOnClickListener(this);
		
		int videoCustomCost = LoginRegResponseUtil.getInstance().getVideoCustomCost();
		leastMoney.setText(String.format((getResources().getString(R.string.least_money_title)), videoCustomCost));
		
		// The avatar path is userId, the path separator, then the file name; with no image name
		// the view keeps its layout default.
		if (!StringUtil.isEmptyString(headImg))
			loadHeadImage(userId + File.separator + headImg, photo, sex);
		
		// Pre-filling the minimum means that submitting the field unchanged passes the minimum
		// check.
		money.setText(String.valueOf(videoCustomCost));
		
		uname.setText(userName);
		uname.setCompoundDrawablesWithIntrinsicBounds(sex == 1 ? R.drawable.alarm_male_icon
						: R.drawable.alarm_female_icon, 0, 0, 0);
	}
	
	@Override
	public void onLeftButtonClick()
	{
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		switch (v.getId())
		{
			case R.id.photo:
				Intent intent = new Intent(getActivity(), HomePageUi.class);
				// The target's id goes to the profile screen under the extra key userID.
				intent.putExtra("userID", userId);
				startActivity(intent);
				StatService.onEvent(getActivity(), "requestCustom_homepageUI", "前往用户详情界面");
				break;
		}
	}
	
	/************************************ 以下是业务代码 ********************************************/
	private void postRequestCustom(int money)
	{
		showWaitingDialog("提交中....", false, false);
		
		String url = Url.getUri(Url.REQUEST_CUSTOM, 8002);
		
		// The Url.REQUEST_CUSTOM template takes the URL-encoded request text, the amount and the
		// target id, in that order.
		url = String.format(url, URLEncoder.encode(askforContent.getText().toString()), money, userId);
		
		addAsyncTack(REQUEST_CUSTOM, url, RestfulHelper.RequestMethod.POST);
	}
	
	private void handRequestCustomSucceed(int delCurrency)
	{
		User user = getUser();
		// The deduction uses the amount the server returns, not the offer typed in, and the
		// updated user is stored back through AlarmApplication.
		int currency = user.getVip().getCurrency() - delCurrency;
		
		user.getVip().setCurrency(currency);
		AlarmApplication.getInstance().setUser(user, null);
		
		Toast.makeText(getActivity(), "恭喜您,提交定制成功~", 0).show();
		getActivity().finish();
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag)
	{
		super.handleNetWorkData(result, requestFlag);
		// The waiting dialog opened by postRequestCustom is closed for every reply, before the
		// result code is checked.
		dismissWaitingDialog();
		
		int resultCode = JsonUtil.getCode(result);
		
		if (resultCode == 0)
		{
			switch (requestFlag)
			{
				case REQUEST_CUSTOM:
					int delCurrency = JsonUtil.getInt(result, "delCurrency");
					handRequestCustomSucceed(delCurrency);
					break;
			}
		}
		else
		{
			switch (requestFlag)
			{
				case REQUEST_CUSTOM:
					Toast.makeText(getActivity(), R.string.request_custom_faild_hint, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
