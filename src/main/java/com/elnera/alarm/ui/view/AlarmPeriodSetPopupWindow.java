/*
 * Shows a bottom popup for choosing how an alarm repeats, and reports the choice through
 * AlarmSetPopuI as a weekday bit mask plus a category code. The type argument picks one of two
 * layouts. One is a list of four presets: work days, once, every day and custom. The other is a
 * seven-checkbox custom screen with cancel and confirm. Choosing custom on the preset screen opens
 * a second instance of this class in the custom layout at the bottom of mainView, then dismisses
 * the first. Both layouts share bdate, a per-day flag array that setRepeat folds into repeat
 * before each callback.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.util.AlarmUtils;

/***
 * 提醒周期设置
 * 
 */
public class AlarmPeriodSetPopupWindow extends PopupWindow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Context ctx;
	/**
	 * Root of the inflated layout, set only when type is one of the two constants; setPopu later
	 * uses it as the content view and as the touch target.
	 */
	private View mMenuView;
	/**
	 * Anchor view that the custom popup is shown over when the custom preset is picked.
	 */
	private View mainView;
	
	public static final int ALARM_PERIOD_SET_VIEW = 1; // 提醒周期设置界面
	public static final int ALARM_CUSTOM_SET_VIEW = 2; // 自定义提醒周期设置界面

	private AlarmSetPopuI alarmSetPopuI;
	private Button workDayBtn;
	private Button onceBtn;
	private Button everyDayBtn;
	private Button customBtn;
	private CheckBox mondayView;
	private CheckBox tuesdayView;
	private CheckBox wednesdayView;
	private CheckBox thursdayView;
	private CheckBox fridayView;
	private CheckBox saturdayView;
	private CheckBox sundayView;
	private TextView cancelView;
	private TextView sureView;

	/**
	 * Index 0 means every day, and indexes 1 to 7 map to the Monday to Sunday checkboxes. It
	 * starts all false, so presets built on it only add days.
	 */
	private boolean[] bdate = new boolean[8];
	private int repeat = 0;
	/**
	 * Category of the alarm being edited: 0, 1 and 2 highlight the work day, once and every day
	 * buttons, and any other value highlights custom. 4 is the code reported for a confirmed
	 * custom choice and skips the work day preselection.
	 */
	private int category = 0;

	public AlarmPeriodSetPopupWindow(Context ctx, int type, int category, int repeat, AlarmSetPopuI i, View mainView) {
		super(ctx);
		this.ctx = ctx;
		this.alarmSetPopuI = i;
		this.repeat = repeat;
		this.mainView = mainView;
		this.category = category;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (type == ALARM_PERIOD_SET_VIEW) {
			mMenuView = inflater.inflate(R.layout.alarm_set_popu_ui, null);
			workDayBtn = (Button) mMenuView.findViewById(R.id.workDayBtn);
			onceBtn = (Button) mMenuView.findViewById(R.id.onceBtn);
			everyDayBtn = (Button) mMenuView.findViewById(R.id.everyDayBtn);
			customBtn = (Button) mMenuView.findViewById(R.id.customBtn);
			
			// Highlights the button matching the current category so the active preset stands out.
			if(category==0)
				workDayBtn.setTextColor(ctx.getResources().getColor(R.color.alarm_lst_time_text));
			else if(category==1)
				onceBtn.setTextColor(ctx.getResources().getColor(R.color.alarm_lst_time_text));
			else if(category==2)
				everyDayBtn.setTextColor(ctx.getResources().getColor(R.color.alarm_lst_time_text));
			else
				customBtn.setTextColor(ctx.getResources().getColor(R.color.alarm_lst_time_text));
				

			workDayBtn.setOnClickListener(this);
			onceBtn.setOnClickListener(this);
			everyDayBtn.setOnClickListener(this);
			customBtn.setOnClickListener(this);
		} else if (type == ALARM_CUSTOM_SET_VIEW) {
			mMenuView = inflater.inflate(R.layout.alarm_set_custom_popu_ui, null);
			mondayView = (CheckBox) mMenuView.findViewById(R.id.monday);
			tuesdayView = (CheckBox) mMenuView.findViewById(R.id.tuesday);
			wednesdayView = (CheckBox) mMenuView.findViewById(R.id.wednesday);
			thursdayView = (CheckBox) mMenuView.findViewById(R.id.thursday);
			fridayView = (CheckBox) mMenuView.findViewById(R.id.friday);
			saturdayView = (CheckBox) mMenuView.findViewById(R.id.saturday);
			sundayView = (CheckBox) mMenuView.findViewById(R.id.sunday);
			cancelView = (TextView) mMenuView.findViewById(R.id.cancel);
			sureView = (TextView) mMenuView.findViewById(R.id.sure);
			
			mondayView.setOnCheckedChangeListener(this);
			tuesdayView.setOnCheckedChangeListener(this);
			wednesdayView.setOnCheckedChangeListener(this);
			thursdayView.setOnCheckedChangeListener(this);
			fridayView.setOnCheckedChangeListener(this);
			saturdayView.setOnCheckedChangeListener(this);
			sundayView.setOnCheckedChangeListener(this);
			cancelView.setOnClickListener(this);
			sureView.setOnClickListener(this);

			// Loads the existing mask into the day flags so the custom screen opens with the
			// current selection.
			bdate = AlarmUtils.getRepeatBoolean(repeat);
			// The checkbox listeners are already attached, so each setChecked that changes a box
			// writes the same value back into bdate.
			initCustomData();

		}

		// Runs for both layouts, after mMenuView has been inflated.
		setPopu();
	}

	private void setPopu() {
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置popupWindow的动画
		this.setAnimationStyle(R.style.AnimBottom);
		// 设置弹出窗体的背景
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// The translucent dark background fills the area around the panel, and touches there reach
		// the listener below.
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Top edge of the visible panel inside mMenuView; an ACTION_UP above it counts as
				// a tap outside the panel and dismisses the popup. Returning true consumes every
				// touch on the root view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Callback receiving the final mask and a category code: 0 for work days, 1 for once, 2 for
	 * every day and 4 for custom.
	 */
	public interface AlarmSetPopuI {
		/**
		 *提醒周期设置周期循环接口
		 */
		public void HandPeriodSet(int repeat, int populu_category);
	}

	/**
	 * Looks up views inside the popup content, since PopupWindow itself has no view lookup.
	 */
	public View findViewById(int id) {
		return mMenuView.findViewById(id);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.workDayBtn:
			// On the preset screen bdate starts all false, so the mask becomes
			// 0x02|0x04|0x08|0x10|0x20 = 0x3e (62).
			setWordDayDate();
			alarmSetPopuI.HandPeriodSet(repeat, 0);
			dismiss();
			break;
		case R.id.onceBtn:
			// Once is reported as an empty mask.
			repeat = 0;
			alarmSetPopuI.HandPeriodSet(repeat, 1);
			dismiss();
			break;
		case R.id.everyDayBtn:
			// Every day sets bdate[0], which gives 0x7f (127).
			setEveryDayDate();
			alarmSetPopuI.HandPeriodSet(repeat, 2);
			dismiss();
			break;
		case R.id.customBtn:
			// When the category is 4, the caller's repeat passes through unchanged; otherwise the
			// custom screen starts with Monday to Friday ticked.
			if(category!=4)
				setWordDayDate();
			AlarmPeriodSetPopupWindow popupWindow = new AlarmPeriodSetPopupWindow(ctx, ALARM_CUSTOM_SET_VIEW,category, repeat, alarmSetPopuI, mainView);
			// The new popup is shown before this one is dismissed, and it reuses the same callback
			// and anchor.
			popupWindow.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			dismiss();
			break;
		case R.id.cancel:
			dismiss();
			break;
		case R.id.sure:
			// Rebuilds the mask from the checkbox state collected in bdate.
			setRepeat();
			alarmSetPopuI.HandPeriodSet(repeat, 4);
			dismiss();
			break;
		default:
			break;
		}
	}

	/***
	 * 设置周一到周五循环
	 */
	private void setWordDayDate() {
		// Sets only indexes 1 to 5, and flags that are already set stay set.
		for (int i = 1; i <= 5; i++)
			bdate[i] = true;
		setRepeat();
	}

	/***
	 * 设置每天循环
	 */
	private void setEveryDayDate() {
		bdate[0] = true;
		setRepeat();

	}

	// 设置循环时间
	private void setRepeat() {
		// Resets the mask, then ORs in one bit for each set flag. For example, Monday and Sunday
		// set gives 0x02|0x01 = 0x03.
		repeat = 0;
		for (int i = 0; i < bdate.length; i++) {
			if (bdate[i]) {
				switch (i) {
				case 0:
					// The every-day flag sets bits 0 to 6 together, whatever the other flags hold.
					repeat = (repeat | 0x7f);
					break;
				case 1:
					repeat = (repeat | 0x02);
					break;
				case 2:
					repeat = (repeat | 0x04);
					break;
				case 3:
					repeat = (repeat | 0x08);
					break;
				case 4:
					repeat = (repeat | 0x10);
					break;
				case 5:
					repeat = (repeat | 0x20);
					break;
				case 6:
					repeat = (repeat | 0x40);
					break;
				case 7:
					// Sunday takes the lowest bit, while Monday to Saturday take bits 1 to 6.
					repeat = (repeat | 0x01);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Copies flags 1 to 7 onto the matching checkboxes; index 0 has no box and falls to the
	 * default branch.
	 */
	private void initCustomData() {
		for (int i = 0; i < bdate.length; i++) {
			switch (i) {
			case 1:
				if (bdate[i])
					mondayView.setChecked(true);
				else
					mondayView.setChecked(false);
				break;
			case 2:
				if (bdate[i])
					tuesdayView.setChecked(true);
				else
					tuesdayView.setChecked(false);
				break;
			case 3:
				if (bdate[i])
					wednesdayView.setChecked(true);
				else
					wednesdayView.setChecked(false);
				break;
			case 4:
				if (bdate[i])
					thursdayView.setChecked(true);
				else
					thursdayView.setChecked(false);
				break;
			case 5:
				if (bdate[i])
					fridayView.setChecked(true);
				else
					fridayView.setChecked(false);
				break;
			case 6:
				if (bdate[i])
					saturdayView.setChecked(true);
				else
					saturdayView.setChecked(false);
				break;
			case 7:
				if (bdate[i])
					sundayView.setChecked(true);
				else
					sundayView.setChecked(false);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps bdate in step with each checkbox, using the same index mapping as initCustomData.
		// The mask itself is built only when confirm is pressed.
		switch (buttonView.getId()) {
		case R.id.monday:
			if (isChecked)
				bdate[1] = true;
			else
				bdate[1] = false;
			break;
		case R.id.tuesday:
			if (isChecked)
				bdate[2] = true;
			else
				bdate[2] = false;
			break;
		case R.id.wednesday:
			if (isChecked)
				bdate[3] = true;
			else
				bdate[3] = false;
			break;
		case R.id.thursday:
			if (isChecked)
				bdate[4] = true;
			else
				bdate[4] = false;
			break;
		case R.id.friday:
			if (isChecked)
				bdate[5] = true;
			else
				bdate[5] = false;
			break;
		case R.id.saturday:
			if (isChecked)
				bdate[6] = true;
			else
				bdate[6] = false;
			break;
		case R.id.sunday:
			if (isChecked)
				bdate[7] = true;
			else
				bdate[7] = false;
			break;
		default:
			break;
		}
	}
}
