/*
 * Shows a list of private images from the intent in a ViewPager with a "position/total" counter,
 * and unlocks a locked image through a server request. The adapter receives this fragment, and
 * unlockPhoto sends the page index along as the request's flag string. handleNetWorkData parses it
 * back and asks the adapter to refresh that page when the server returns code 0.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.PrivateImgInfo;
import com.elnera.alarm.ui.adapter.PrivateBigImgAdapter;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrivateBigImgFragment extends BaseFragment{
	/**
	 * Request flag that lets handleNetWorkData recognise the unlock reply.
	 */
	private final static int REQUEST_UNLOCK_PHOTO = 1;//解锁相册
	private ViewPager viewPager;
	private PrivateBigImgAdapter adapter;
	private TextView photoCount;
	private List<PrivateImgInfo> dataSourceList;
	private LinearLayout loadingLayout;
	/**
	 * Optional ordering passed to the adapter through setImagePosition; skipped when the extra is
	 * absent.
	 */
	private ArrayList<Integer> orderType;
	private int firstPosition = 0;
	private boolean isLoginUser;
	private int userID;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.private_big_img_ui,
				container, false);
		initView(rootView);
		return rootView;
	}

	/**
	 * 初始化view
	 * */
	public void initView(View view) {
		
		initTitleBar(0, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		photoCount = (TextView) view.findViewById(R.id.photoCount);
		// Extras are read inside a try so a failing cast is only logged, leaving the fields at
		// their defaults.
		try
		{
			Intent intent = getActivity().getIntent();
			dataSourceList = (List<PrivateImgInfo>) intent.getSerializableExtra("dataList");
			orderType = intent.getIntegerArrayListExtra("orderType");
			isLoginUser = intent.getBooleanExtra("loginUser", true);
			firstPosition = intent.getIntExtra("index", 0);
			userID = intent.getIntExtra("userID", 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		adapter = new PrivateBigImgAdapter(this, dataSourceList,
				isLoginUser, userID);
		viewPager.setAdapter(adapter);
		if(orderType != null){
			adapter.setImagePosition(orderType);
		}
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setBtnState(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The counter is set directly because selecting the page that is already current, such as
		// 0 on a new pager, does not call onPageSelected.
		setBtnState(firstPosition);
		viewPager.setCurrentItem(firstPosition);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示当前图片序号和图片总数
	 * 
	 * @param position
	 *            图片的位置
	 */
	private void setBtnState(int position) {
		// Shows a 1-based position, e.g. position 2 of 5 images gives "3/5", since File.separator
		// is "/" on Android.
		photoCount.setText((position + 1) + File.separator
				+ dataSourceList.size());
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		}
	}

	/**
	 * Formats key into the query, e.g. key "k1" yields
	 * "...browseSecretPhoto?key=k1&appID=SCREECH", and passes index as the flag string so the
	 * reply can name the page to refresh.
	 */
	public void unlockPhoto(String key, int index){
		showWaitingDialog("正在解锁，请稍后...", false);
		String url = Url.getUri("/mbm/screech/user/browseSecretPhoto?key=%s&appID=SCREECH");
		url = String.format(url, key);
		addAsyncTack(REQUEST_UNLOCK_PHOTO, url, String.valueOf(index), RestfulHelper.RequestMethod.GET);
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag, String flagStr){
		super.handleNetWorkData(result, requestFlag, flagStr);
		dismissWaitingDialog();
		// The waiting dialog is dismissed first so it closes even when the reply is empty or the
		// fragment is detached.
		if (StringUtil.isEmptyString(result)||this.getActivity()==null)
			return;
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			switch (requestFlag) {
			case REQUEST_UNLOCK_PHOTO://解锁图片
				int index = Integer.parseInt(flagStr);
				adapter.refresh(index);
			break;
			}
		}else{
			switch (requestFlag) {
			case REQUEST_UNLOCK_PHOTO://解锁图片
				// 金币不足
				if(25 == resultCode){
					Toast.makeText(this.getActivity(), "金币不足", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(this.getActivity(), "解锁失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
