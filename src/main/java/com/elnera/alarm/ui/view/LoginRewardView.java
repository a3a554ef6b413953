/*
 * Shows a one-time daily sign-in reward dialog for login days one to seven. showSignDialog reads
 * the reward list and the logged-in user's login count and inflates the layout. It lets
 * initSignDialog look up the day views and queue a one-time resize, then styles each day through
 * setSignDialogStyle before showing the dialog. The single shared instance keeps the looked-up
 * views and flags in fields, so each call overwrites those of the previous dialog. After showing,
 * the user's login count is set to zero and stored, so the dialog will not appear again until the
 * count is back in range.
 */
package com.elnera.alarm.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LoginReward;
import com.elnera.alarm.model.User;
import com.elnera.alarm.util.LoginRegResponseUtil;
import com.elnera.alarm.util.Utils;

import java.util.Iterator;
import java.util.List;

public class LoginRewardView {
	public static LoginRewardView rewardView;
	private TextView firstDayTitle,firstDayReward,secDayTitle,secDayReward,threeDayTitle,threeDayReward,fourDayTitle,fourtDayReward,fiveDayTitle,fiveDayReward,sixDayTitle,sixDayReward,sevenDayTitle,sevenDayReward;
	private View firstDayLayout,secDayLayout,threeDayLayout,fourDayLayout,fiveDayLayout,sixDayLayout,seventDayLayout,signLayout;
	private boolean isSetMargin,isSetItem;
	private ImageView titleImg;
	private View firstContainer;
	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static LoginRewardView getInstance(){
		if(rewardView == null)
			rewardView = new LoginRewardView();
		return rewardView;
	}
	
	public void showSignDialog(final Context ctx){
		List<LoginReward> rewardList = LoginRegResponseUtil.getInstance().getRewardInfo();
		if(rewardList != null){
			final User user = AlarmApplication.getInstance().getLoginUser();
			final int loginNum = user.getLoginNum();
			// Counts outside one to seven show nothing, and that includes zero, which is the count
			// after a previous showing.
			if(loginNum >= 1 && loginNum <= 7){
				View view = LayoutInflater.from(ctx).inflate(R.layout.mbm_sign_ui, null);
				initSignDialog(view);
				// currentDay is the 1-based position of the reward in the list. Entries past the
				// seventh fall to the default case and are skipped. A list shorter than seven
				// leaves the remaining day slots with the layout's own text and look.
				int currentDay = 1;
				Iterator<LoginReward> iterator = rewardList.iterator();
				while (iterator.hasNext()) {
					LoginReward signForm = iterator.next();
					String reward = signForm.getContent();
					switch (currentDay) {
					case 1:
						setSignDialogStyle(firstDayTitle, firstDayReward, firstDayLayout, loginNum, reward, 1);
						break;
					case 2:
						setSignDialogStyle(secDayTitle, secDayReward, secDayLayout, loginNum, reward, 2);
						break;
					case 3:
						setSignDialogStyle(threeDayTitle, threeDayReward, threeDayLayout, loginNum, reward, 3);
						break;
					case 4:
						setSignDialogStyle(fourDayTitle, fourtDayReward, fourDayLayout, loginNum, reward, 4);
						break;
					case 5:
						setSignDialogStyle(fiveDayTitle, fiveDayReward, fiveDayLayout, loginNum, reward, 5);
						break;
					case 6:
						setSignDialogStyle(sixDayTitle, sixDayReward, sixDayLayout, loginNum, reward, 6);
						break;
					case 7:
						setSignDialogStyle(sevenDayTitle, sevenDayReward, seventDayLayout, loginNum, reward, 7);
						break;
					default:
						break;
					}
					currentDay+=1;
				}
				final TextView sureSignView = (TextView) view.findViewById(R.id.sureSignUser);
				final Dialog signDialog = new Dialog(ctx, R.style.MyDialog);
				signDialog.setContentView(view, new RelativeLayout.LayoutParams(Constant.screenWidth-40, RelativeLayout.LayoutParams.WRAP_CONTENT));
				// Back cannot dismiss the dialog; only the confirm button's dismiss closes it.
				signDialog.setCancelable(false);
				signDialog.show();
				sureSignView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(ctx, "领取成功",Toast.LENGTH_SHORT).show();
						signDialog.dismiss();
						signDialog.cancel();
					}
				});
				// the reward has been shown, reset the counter
				user.setLoginNum(0);
				// The reset runs right after show, before the user taps confirm, so the reward
				// counts as seen even if the dialog is never confirmed.
				AlarmApplication.getInstance().setUser(user, null);
			}
		}
	}
	
	private void initSignDialog(View view) {
		// The instance is shared, so the flags are cleared for each new dialog. Otherwise
		// isSetItem would stay true from the last dialog and the new items would never be resized.
		isSetMargin = false;
		isSetItem = false;
		final float r = 0.19479166f;
		// Item height is a fixed fraction of the display height, so it follows the screen rather
		// than the content.
		final int itemH = (int) ((Utils.getDisplayHeight(AlarmApplication.getInstance())) * r);
		firstDayTitle = (TextView) view.findViewById(R.id.firstDayTitle);
		firstDayReward = (TextView) view.findViewById(R.id.firstDayReward);
		firstDayLayout = view.findViewById(R.id.firstDayLayout);
		secDayTitle = (TextView) view.findViewById(R.id.secDayTitle);
		secDayReward = (TextView) view.findViewById(R.id.secDayReward);
		secDayLayout = view.findViewById(R.id.secDayLayout);
		threeDayTitle = (TextView) view.findViewById(R.id.threeDayTitle);
		threeDayReward = (TextView) view.findViewById(R.id.threeDayReward);
		threeDayLayout = view.findViewById(R.id.threeDayLayout);
		fourDayTitle = (TextView) view.findViewById(R.id.fourDayTitle);
		fourtDayReward = (TextView) view.findViewById(R.id.fourtDayReward);
		fourDayLayout = view.findViewById(R.id.fourDayLayout);
		fiveDayTitle = (TextView) view.findViewById(R.id.fiveDayTitle);
		fiveDayReward = (TextView) view.findViewById(R.id.fiveDayReward);
		fiveDayLayout = view.findViewById(R.id.fiveDayLayout);
		sixDayTitle = (TextView) view.findViewById(R.id.sixDayTitle);
		sixDayReward = (TextView) view.findViewById(R.id.sixDayReward);
		sixDayLayout = view.findViewById(R.id.sixDayLayout);
		sevenDayTitle = (TextView) view.findViewById(R.id.sevenDayTitle);
		sevenDayReward = (TextView) view.findViewById(R.id.sevenDayReward);
		seventDayLayout = view.findViewById(R.id.seventDayLayout);
		signLayout = view.findViewById(R.id.signLayout);
		firstContainer = view.findViewById(R.id.firstContainer);
		titleImg = (ImageView) view.findViewById(R.id.titleImg);
		
		// once laid out, give every day item the first item's width and a height scaled to the screen
		ViewTreeObserver vto1 = firstDayLayout.getViewTreeObserver(); 
		vto1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
		    @Override 
		        public boolean onPreDraw() {
		        	if(!isSetItem){
		        		int width = firstDayLayout.getWidth();  
		                // One LayoutParams object, taken from the fifth item, is changed and then
		                // given to all seven items, so they share the same instance. The width
		                // comes from the first item's measured width, which is only known after
		                // layout.
		                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fiveDayLayout.getLayoutParams();
		                params.width = width;
		                params.height = itemH;
		                firstDayLayout.setLayoutParams(params);
		                secDayLayout.setLayoutParams(params);
		                threeDayLayout.setLayoutParams(params);
		                fourDayLayout.setLayoutParams(params);
		                fiveDayLayout.setLayoutParams(params);
		                sixDayLayout.setLayoutParams(params);
		                seventDayLayout.setLayoutParams(params);
		                // Makes the resize happen on the first pre-draw only. The listener stays
		                // registered and skips the work on later frames.
		                isSetItem = true;
		        	}
		            return true; 
		        } 
		    }); 
	}
	
	/**
	 * Days up to loginNum get a black title and a red reward, and later days are grey. For
	 * example, loginNum 3 gives days 1 and 2 the pay_card_edittext_bg background, day 3 rewarding,
	 * and days 4 to 7 login_rewarded.
	 */
	private void setSignDialogStyle(TextView dayText,TextView rewardText,View dayLayout,int loginNum,String reward,int currentDay){
		rewardText.setText(reward);
		if(loginNum >= currentDay){
			dayText.setTextColor(0xFF000000);
			rewardText.setTextColor(0xFFFF6666);
			dayLayout.setBackgroundResource(R.drawable.pay_card_edittext_bg);
			// Replaces the background just set, so only the current day differs from earlier
			// claimed days.
			if(loginNum == currentDay)
				dayLayout.setBackgroundResource(R.drawable.rewarding);
		}else{
			dayText.setTextColor(0xFF666666);
			rewardText.setTextColor(0xFF333333);
			dayLayout.setBackgroundResource(R.drawable.login_rewarded);
		}
	}
}
