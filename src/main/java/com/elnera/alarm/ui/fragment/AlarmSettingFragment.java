/*
 * Hosts the alarm editing screen, where the user picks a time, a repeat rule, a nap delay and a
 * video, then saves or deletes an alarm. The integer "mode" from the launching intent selects the
 * flow: 1 and 3 create a new alarm, and 2 edits the ClockInfo passed in. Mode 3 first sends a
 * network request and creates the alarm only when handleNetWorkData gets a zero result code. The
 * popups and the time picker report back through callbacks that update the shared fields
 * currentHour, currentminute, repeat, category and napTime. saveClock and addAlarm read those
 * fields to build the stored alarm.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.http.VideoDownLoadTask2;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.model.MyVideoInfo;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.ui.activity.AlarmVideoSetUi;
import com.elnera.alarm.ui.view.AlarmNapSetPopupWindow;
import com.elnera.alarm.ui.view.AlarmPeriodSetPopupWindow;
import com.elnera.alarm.ui.view.VideoPlayDialog;
import com.elnera.alarm.util.AlarmUtils;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.util.Calendar;

public class AlarmSettingFragment extends BaseFragment implements
		View.OnClickListener, AlarmPeriodSetPopupWindow.AlarmSetPopuI,
		AlarmNapSetPopupWindow.AlarmNapSetPopuI {

	/**
	 * Root of the inflated layout, kept so the period and nap popups can anchor to it in
	 * showAtLocation.
	 */
	private View view;

	private LinearLayout timeLayout;
	private LinearLayout periodLayout;
	private LinearLayout napLayout;

	/**
	 * Read once from the activity intent in initView; any value other than 1, 2 or 3 skips field
	 * setup and leaves saveClock doing nothing after the video check.
	 */
	private int mode;
	/**
	 * The activity request code and the network request flag share the value 1, but they go
	 * through separate callbacks, onActivityResult and handleNetWorkData, so they never collide.
	 */
	private static final int RESULT_VIDEO_SET = 1;// 选择闹钟视频
	private static final int REQUEST_BUY_VIDEO = 1;

	private MyVideoInfo videoInfo;
	private ClockInfo alarm;

	private TextView timeView;
	private TextView periodView;
	private TextView napView;
	/**
	 * Supplies the year, month and day when the alarm time is rebuilt; the hour and minute always
	 * come from currentHour and currentminute.
	 */
	private Calendar tempCalendar;// 闹钟日期基准
	private int currentHour;// 设置的闹钟时
	private int currentminute;// 设置的闹钟分

	private AlarmPeriodSetPopupWindow popup;
	private AlarmNapSetPopupWindow napSetPopup;
	/**
	 * Default used by modes 1 and 3; mode 2 overwrites it with the stored alarm's value, and the
	 * period popup replaces it through HandPeriodSet.
	 */
	private int repeat = 62;// 设置的重复天数
	private int category;// 重复类别
	/**
	 * Stays 0 for new alarms unless the nap popup changes it; mode 2 loads it from delayInSecs.
	 */
	private int napTime;

	private View videoLayout;
	private ImageView videoImg;// 视频图片
	private TextView nameView;// 用户名
	private TextView tagName;
	private View photoLayout;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.alarm_set_ui, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful video pick is handled; a cancelled pick keeps the previous videoInfo
		// and header.
		if (resultCode == Activity.RESULT_OK) {
			if (RESULT_VIDEO_SET == requestCode) {
				videoInfo = (MyVideoInfo) data
						.getSerializableExtra("videoInfo");
				initVideoInfo();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The time row gets its click listener later, in initView, after the time text has been filled
	 * in.
	 */
	public void findViewsById(View view) {
		videoLayout = view.findViewById(R.id.videoLayout);
		videoLayout.setOnClickListener(this);

		timeLayout = (LinearLayout) view.findViewById(R.id.timeLayout);
		timeView = (TextView) view.findViewById(R.id.timeView);

		periodLayout = (LinearLayout) view.findViewById(R.id.periodLayout);
		periodLayout.setOnClickListener(this);
		periodView = (TextView) view.findViewById(R.id.periodView);

		napLayout = (LinearLayout) view.findViewById(R.id.napLayout);
		napLayout.setOnClickListener(this);
		napView = (TextView) view.findViewById(R.id.napView);

		view.findViewById(R.id.del).setOnClickListener(this);// 删除
		view.findViewById(R.id.ok_button).setOnClickListener(this);// 确定

		videoImg = (ImageView) view.findViewById(R.id.photo);
		nameView = (TextView) view.findViewById(R.id.name);
		tagName = (TextView) view.findViewById(R.id.tagName);
		photoLayout = view.findViewById(R.id.photoLayout);

	}

	private void initView(View view) {

		findViewsById(view);

		Intent intent = getActivity().getIntent();
		mode = intent.getIntExtra("mode", -1);

		// New alarm: it starts at the current time with category 0 and the default repeat value,
		// and uses the video from the intent.
		if (1 == mode) {
			Calendar cal = AlarmUtils.getCurrentTime();
			tempCalendar = cal;
			this.currentHour = cal.get(Calendar.HOUR_OF_DAY);
			this.currentminute = cal.get(Calendar.MINUTE);
			this.category = 0;
			periodView
					.setText(AlarmUtils.getRepeatString(repeat, category));
			videoInfo = (MyVideoInfo) intent
					.getSerializableExtra("videoInfo");
			initVideoInfo();

		} else if (2 == mode) {
			alarm = (ClockInfo) intent
					.getSerializableExtra("alarm");
			videoInfo = alarm.videoInfo;
			this.repeat = alarm.repeat;
			this.category = alarm.category;
			this.napTime = alarm.delayInSecs;
			this.tempCalendar = alarm.calendar;
			this.currentHour = alarm.calendar.get(Calendar.HOUR_OF_DAY);
			this.currentminute = alarm.calendar.get(Calendar.MINUTE);
			periodView
					.setText(AlarmUtils.getRepeatString(repeat, category));
			initVideoInfo();
		}else if(3 == mode){
			Calendar cal = AlarmUtils.getCurrentTime();
			tempCalendar = cal;
			this.currentHour = cal.get(Calendar.HOUR_OF_DAY);
			this.currentminute = cal.get(Calendar.MINUTE);
			this.category = 0;
			periodView.setText(AlarmUtils.getRepeatString(repeat, category));
			videoInfo = (MyVideoInfo) intent.getSerializableExtra("videoInfo");
			initVideoInfo();
		}
		napView.setText(AlarmUtils.getNapStr(napTime));

		setTimeView();
		timeLayout.setOnClickListener(this);

		updateTopView();
	}
	
	public void updateTopView() {
		this.initTitleBar(R.string.alarm_set_title, true, 0);
	}

	/**
	 * Requires a non-null videoInfo with a user. The preview click listener is attached only here,
	 * so the photo row does nothing until a video is set. An empty img falls back to the bundled
	 * raw default image.
	 */
	private void initVideoInfo() {
		photoLayout.setOnClickListener(this);
		nameView.setText(videoInfo.user.getUname());
		tagName.setText((videoInfo.tagName == null)?"":videoInfo.tagName);
		if (StringUtil.isEmptyString(videoInfo.img)) {
			videoImg.setImageBitmap(BitmapFactory
					.decodeStream(getActivity().getResources().openRawResource(
							R.raw.default_video_img)));
		} else {
			loadImage(videoInfo.img, videoImg);
		}
	}

	/**
	 * The blocking wait dialog stays up until handleNetWorkData dismisses it.
	 */
	private void buyVideo() {
		showWaitingDialog("正在设置闹钟，请稍后.....", false, false);
		String url = Url.getUri(Url.ADDCOLLECTVIDEO, 8002);
		// Fills the URL's two format placeholders with the video key and the video owner's user
		// ID, in that order.
		url = String.format(url, videoInfo.key, videoInfo.user.getUserID());
		addAsyncTack(REQUEST_BUY_VIDEO, url, RestfulHelper.RequestMethod.GET);
	}

	/**
	 * The eighth constructor argument is 1 only when repeat is 0 and 0 otherwise; the video path
	 * and image are taken from info.
	 */
	private ClockInfo getAlarmFromSetting(int userID, Calendar calendar,
			MyVideoInfo info) {
		ClockInfo alarm = new ClockInfo(userID, calendar, true, "", "", false,
				napTime, ((repeat == 0) ? 1 : 0), repeat, this.category, false,
				info.video, info.img, info);
		return alarm;
	}

	/**
	 * Deletes the alarm being edited, reschedules through setLatestAlarm, and closes with
	 * RESULT_OK so the caller refreshes.
	 */
	class DeleteListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ClockService.getInstance().delAlarm(alarm.id);
			AlarmUtils.setLatestAlarm();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
	
	@Override
	public void onLeftButtonClick(){
		super.onLeftButtonClick();
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		// The superclass call runs first, so shared title-bar clicks are handled before the id
		// switch.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.photoLayout:
			VideoPlayDialog videoPlay = new VideoPlayDialog(getActivity(),
					R.style.videoPlayDialog);
			videoPlay.playVideo(videoInfo.video, videoInfo.img);
			break;
		case R.id.videoLayout:
			StatService.onEvent(getActivity(), "alarmSetting_alarmVideoSetUI",
					"闹钟选择");
			Intent intent = new Intent(getActivity(), AlarmVideoSetUi.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, RESULT_VIDEO_SET);
			break;
		case R.id.timeLayout:
			showTimePickerDialog();
			break;
		// A new popup is built on each click with the current category and repeat values; its
		// choice comes back through HandPeriodSet.
		case R.id.periodLayout:
			popup = new AlarmPeriodSetPopupWindow(getActivity(),
					1,
					this.category, repeat, this, view);
			popup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.napLayout:
			napSetPopup = new AlarmNapSetPopupWindow(getActivity(), napTime,
					this);
			napSetPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.del:
			StatService.onEvent(getActivity(), "alarmSetting_deleteAlarm",
					"删除闹钟");
			// In modes 1 and 3 no alarm has been stored yet, so the screen just closes with
			// RESULT_OK.
			if (null != alarm) {
				ClockService.getInstance().delAlarm(alarm.id);
				AlarmUtils.setLatestAlarm();
			}

			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();

			break;
		case R.id.ok_button:
			StatService.onEvent(getActivity(), "alarmSetting_saveAlarm",
					"保存闹钟");
			saveClock();
			break;
		}
	}

	/**
	 * Saving is refused with a toast until a video has been chosen.
	 */
	private void saveClock() {
		if (null == videoInfo) {
			Toast.makeText(getActivity(), R.string.select_video_hint_title,
					Toast.LENGTH_SHORT).show();
		} else {
			if (1 == mode || 3 ==mode) {
				if(3 ==mode){
					buyVideo();
				}else
				addAlarm();
			} else if (2 == mode) {
				Calendar calendar = null;
				// Calendar.MONTH is zero-based, hence the +1 when the date is handed to getTimeAt.
				if(tempCalendar != null){
					calendar = AlarmUtils.getTimeAt(tempCalendar.get(Calendar.YEAR), 
							tempCalendar.get(Calendar.MONTH)+1, tempCalendar.get(Calendar.DAY_OF_MONTH), currentHour, currentminute);
				}else{
					calendar = AlarmUtils.getLatestTimeInDayAt(currentHour, currentminute);
				}
				// When repeat is 0, the date-based time is thrown away and replaced by the next
				// occurrence of the chosen hour and minute.
				if (((repeat != 0))) {
					calendar = AlarmUtils.getLatestRepeatTime(calendar, repeat);
				} else {
					calendar = AlarmUtils.getLatestTimeInDayAt(currentHour, currentminute);
				}
				// The stored row is overwritten under the same id and userID, with the calendar
				// rebuilt from the current settings.
				ContentValues values = ClockService.getInstance()
						.getContentValuesFromAlarm(
								getAlarmFromSetting(alarm.userID, calendar,
										videoInfo));
				ClockService.getInstance().updateClockInfo(values, alarm.id);

				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.alarm_setting_success_hint_title)
								+ AlarmUtils.getIntervalTimeString(calendar, 2),
						Toast.LENGTH_SHORT).show();
				AlarmUtils.setLatestAlarm();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();		
			}
		}
	}

	/**
	 * Builds the trigger time the same way the edit branch of saveClock does, but inserts a new
	 * row under the user ID from settings, defaulting to 0.
	 */
	private void addAlarm(){
		Calendar calendar = null;
		if(tempCalendar != null){
			calendar = AlarmUtils.getTimeAt(tempCalendar.get(Calendar.YEAR), 
					tempCalendar.get(Calendar.MONTH)+1, tempCalendar.get(Calendar.DAY_OF_MONTH), currentHour, currentminute);
		}else{
			calendar = AlarmUtils.getLatestTimeInDayAt(currentHour, currentminute);
		}
		if ((repeat != 0)) {
			calendar = AlarmUtils.getLatestRepeatTime(calendar, repeat);
		} else {
			calendar = AlarmUtils.getLatestTimeInDayAt(currentHour, currentminute);
		}
		ContentValues values = ClockService.getInstance()
				.getContentValuesFromAlarm(
						getAlarmFromSetting(AlarmApplication
								.getInstance().getSettings()
								.getInt("userid", 0), calendar,
								videoInfo));
		ClockService.getInstance().insertAlarm(values);

		Toast.makeText(
				getActivity(),
				getResources().getString(
						R.string.alarm_setting_success_hint_title)
						+ AlarmUtils.getIntervalTimeString(calendar, 2),
				Toast.LENGTH_SHORT).show();
		AlarmUtils.setLatestAlarm();
		getActivity().setResult(Activity.RESULT_OK);
		// The broadcast is sent in modes 1 and 3, which are the only modes that reach this method.
		if(3 ==mode || 1 == mode)
			getActivity().sendBroadcast(new Intent("UPDATE_ALARM_UI"));
		getActivity().finish();
		
		// 本地没有该视频时开始下载
		if (!FileUtil.isVideoExist(videoInfo.video)) {
			VideoDownLoadTask2 tack = new VideoDownLoadTask2();
			tack.execute(Constant.DEAFULT_VIDEO_PATH);
		}
	}
	
	/**
	 * The picker opens at the current hour and minute in 24-hour format; choosing a time only
	 * changes the fields, and nothing is saved until OK.
	 */
	private void showTimePickerDialog() {
		TimePickerDialog dialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						AlarmSettingFragment.this.currentHour = hourOfDay;
						AlarmSettingFragment.this.currentminute = minute;
						setTimeView();
					}
				}, this.currentHour, this.currentminute, true);
		dialog.show();
	}

	/**
	 * Pads each part to two digits, so hour 7 and minute 5 are shown as "07:05", and 13 and 45 as
	 * "13:45".
	 */
	private void setTimeView() {
		String timeStr = "";
		if(currentHour < 10){
			timeStr = "0" + currentHour + ":";
		}else{
			timeStr = currentHour + ":";
		}
		if(currentminute < 10){
			timeStr += ("0" + currentminute);
		}else{
			timeStr += currentminute;
		}
		
		timeView.setText(timeStr);
	}
	
	/**
	 * Public entry point for other code to set the time; it updates the same fields as the picker
	 * and refreshes the label.
	 */
	public void setTimeCallback(int currentHour, int currentminute){
			this.currentHour = currentHour;
			this.currentminute = currentminute;
			setTimeView();
	}

	@Override
	public void HandPeriodSet(int repeat, int category) {
		this.repeat = repeat;
		this.category = category;
		periodView.setText(AlarmUtils.getRepeatString(repeat, category));
	}

	@Override
	public void HandNapSet(int napTime) {
		this.napTime = napTime;
		napView.setText(AlarmUtils.getNapStr(napTime));
	}

	/**
	 * Receives responses for requests sent with addAsyncTack; only the REQUEST_BUY_VIDEO flag is
	 * acted on.
	 */
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// The response may arrive after the fragment has detached, when getActivity() returns
		// null, so the dialog and toasts are skipped then.
		if (getActivity() != null) {
			dismissWaitingDialog();
			int resultCode = JsonUtil.getCode(result);
			// A result code of 0 means success, and the new alarm is then created through
			// addAlarm; any other code shows the failure toast and leaves the screen open.
			if (resultCode == 0) {
				if (REQUEST_BUY_VIDEO == requestFlag) {
					addAlarm();
				}
			} else {
				if (REQUEST_BUY_VIDEO == requestFlag) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.alarm_set_fail_tips),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
