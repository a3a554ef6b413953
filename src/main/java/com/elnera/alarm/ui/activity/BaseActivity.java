/*
 * Base activity for the app's screens. It inflates base_ui, which holds a title bar and a content
 * frame, registers itself with the application's activity list, and offers helpers that put
 * fragments and views into that frame. A static BaseHandler on the main looper is rebuilt by each
 * activity in onCreate and onResume, so messages go to the most recently created or resumed
 * activity; the handler shows either the relogin prompt or the first-login award dialog. Lifecycle
 * hooks track foreground state through the static isActive flag. onStop clears it and schedules a
 * delayed exit alarm, and onResume cancels that alarm and restarts the server. Alert and
 * waiting-dialog helpers are also shared.
 */
package com.elnera.alarm.ui.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.broadcast.ExitReceiver;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.SystemNoticeMessageInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.view.MyDialog;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.Utils;

import java.util.Calendar;

/**
 * BaseActivity 功能：UI基类 描述:
 * 
 */
public class BaseActivity extends FragmentActivity {

    public TextView baseback;// 返回
    public TextView titleView;// 标题
    public TextView baseBtn;// 右侧按钮
    public FrameLayout contentView;
    /**
     * True between onResume and onStop. The RELOGIN case of BaseHandler only shows its dialog
     * while this is true for the handler's own activity.
     */
    private boolean isThisActivityShowing = false;
    private boolean isDisconnectSocketOnBg = true;// app在后台时是否要断开socket，默认为true:断开
    /**
     * The waiting dialog currently held by this activity. showWaitingDialog replaces it, and
     * dismissWaitingDialog nulls it only when it was showing.
     */
    private Dialog waitingDialog;

    /**
     * Shared by every BaseActivity. initBaseHandler overwrites it from initBaseUiView and
     * onResume, so code that posts here reaches the activity that was last created or resumed.
     */
    public static BaseHandler baseHandler;// UI控制中心

    public View titleBar;
    public View titleLoadView;
    public TextView tipsTextView;
    public ImageView tipsIcon;
    public TextView gridViewBtn;
    public TextView listViewBtn;
    public View listChangeView;
    public FrameLayout rightLayout;
    public FrameLayout leftLayout;

    /**
     * 是否还在线程，默认为true,app退出时为false, 用于控制后台是否需要启动
     */
    public static boolean isActive = true;

    /**
     * app在后台多长时间后自动退出，300000为5分钟
     */
    public static final int DEFAULT_TIME_OUT = 300000;

    /**
     * The pending broadcast for the scheduled delayed exit, or null when none is scheduled.
     * Because it is static, one activity's onResume cancels an alarm that another activity's
     * onStop scheduled.
     */
    private static PendingIntent pdIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initBaseUiView, because the findViewById lookups and R.id.content, used
        // by the fragment helpers, exist only after base_ui is inflated.
        setContentView(R.layout.base_ui);
        AlarmApplication.getInstance().addActivity(this);
        initBaseUiView(false);
    }

    public void initBaseUiView(boolean isInflateViewStub) {
        // The handler is created first, so it exists even before any view lookup runs.
        initBaseHandler();
        baseback = (TextView) findViewById(R.id.baseback);
        titleView = (TextView) findViewById(R.id.showHead);
        baseBtn = (TextView) findViewById(R.id.baseEnter);
        contentView = (FrameLayout) findViewById(R.id.content);

        titleBar = findViewById(R.id.title);
        titleLoadView = findViewById(R.id.titleLoadView);

        tipsTextView = (TextView) findViewById(R.id.tips);
        tipsIcon = (ImageView) findViewById(R.id.tipsIcon);

        rightLayout = (FrameLayout) findViewById(R.id.rightLayout);
        leftLayout = (FrameLayout) findViewById(R.id.leftLayout);

    }

    /**
     * 初始化titlebar
     * 
     */
    protected void initTitleBar(int nameResId, boolean isBackVisible, int btnNameResId) {
        if (nameResId != 0 && titleView != null) {
            titleView.setText(nameResId);
            // Clears any compound drawables so only the text remains on the title.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (isBackVisible) {
            baseback.setVisibility(View.VISIBLE);
        } else {
            baseback.setVisibility(View.GONE);
        }

        if (baseBtn != null) {
            if (btnNameResId == 0) {
                baseBtn.setVisibility(View.GONE);
            } else {
                baseBtn.setVisibility(View.VISIBLE);
                baseBtn.setBackgroundResource(btnNameResId);
            }
        }
    }

    public void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    public void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    public LinearLayout getTitleBarContainer() {
        return (LinearLayout) titleBar.findViewById(R.id.ranking_container);
    }

    public RelativeLayout getTitleLayout() {
        return (RelativeLayout) titleBar.findViewById(R.id.head_layout);
    }

    /**
     * 初始化handler
     * 
     */
    public void initBaseHandler() {
        // Binding to the main looper makes handleMessage run on the UI thread, whichever thread
        // sends the message.
        baseHandler = new BaseHandler(getMainLooper());
    }

    /**
     * 程序名称：BaseActivity.java 功能描述：把fragent添加到Activity上 功能说明：
     * 
     */
    public void addFragment(Fragment fragment) {
        // Adds without touching the back stack, so back does not undo it. commit schedules the
        // transaction rather than running it immediately.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.commit();
    }

    /**
     * 程序名称：BaseActivity.java 功能描述：在Activity上移除Fragment 功能说明：
     * 
     */
    public void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * 程序名称：BaseActivity.java 功能描述：往Activity上添加view 功能说明：
     * 
     */
    public void addView(View view) {
        // Adds the view to the same R.id.content frame that hosts the fragments, after any
        // children already there.
        FrameLayout capablityTopBan = (FrameLayout) findViewById(R.id.content);
        capablityTopBan.addView(view);
    }

    /**
     * 程序名称：BaseActivity.java 功能描述：替换fragment 功能说明：
     * fragment位置-----replcaceView isBack-----是否添加进退栈
     * 
     */
    public void replaceFragment(Fragment fragment, boolean isBack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes every fragment currently added to R.id.content, then adds the given one.
        fragmentTransaction.replace(R.id.content, fragment);

        // With the back stack, a back press reverses the replacement and restores the earlier
        // fragments. Without it, those fragments are gone.
        if (isBack) {
            // 添加进退栈，当按下back时会自动清除其栈上frament
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    /**
     * An inner, non-static class so it can call showAlertDialog and read isThisActivityShowing of
     * the activity that created it.
     */
    public class BaseHandler extends Handler {
        public BaseHandler(Looper mainLooper) {
            super(mainLooper);

        }

        @Override
        public void handleMessage(final android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant.BaseWhat.RELOGIN: // 重登录
                    // If the activity is not showing, the message is dropped, not deferred.
                    if (isThisActivityShowing) {
                        // 当前activity在展示时提醒重登录
                        showAlertDialog("", getString(R.string.relogin), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                User user = AlarmApplication.getInstance().getLoginUser();
                                // A missing user or config leaves this at 0, which takes the exit
                                // branch.
                                int upDateLoginPwdYN = 0;
                                if (user != null && user.getConfig() != null) {
                                    upDateLoginPwdYN = user.getConfig().getIsChangePwd();
                                }
                                // A value of 1 logs out, clears all activities and opens LoginUi.
                                // Any other value exits the application.
                                if (upDateLoginPwdYN == 1) {
                                    // 强制修改密码
                                    AlarmApplication.getInstance().logout();
                                    AlarmApplication.getInstance().clearActivityList();
                                    Intent intent = new Intent(AlarmApplication.getInstance(), LoginUi.class);
                                    startActivity(intent);
                                } else {
                                    AlarmApplication.getInstance().exit();
                                }
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        }, null, false);
                    }
                    break;
                // Expects msg.obj to be a SystemNoticeMessageInfo. A null obj is ignored, and any
                // other type fails the cast.
                case 2: // 首次登录奖励
                    SystemNoticeMessageInfo msgInfo = (SystemNoticeMessageInfo) msg.obj;
                    if (msgInfo != null) {
                        showFirstLoginAwardDiaLog(msgInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showFirstLoginAwardDiaLog(SystemNoticeMessageInfo msgInfo) {
        // Formats msgInfo.currency into award_cy_title. The dialog closes on the confirm button,
        // on back, or on a touch outside.
        final Dialog mMyDialog = new Dialog(this, R.style.MyDialog);
        mMyDialog.setContentView(R.layout.first_login_award_layout);
        mMyDialog.setCancelable(true);
        mMyDialog.setCanceledOnTouchOutside(true);

        TextView awardCount = (TextView) mMyDialog.findViewById(R.id.awardCount);
        awardCount.setText(String.format(AlarmApplication.getInstance().getString(R.string.award_cy_title),
                msgInfo.currency));

        View comfirm = mMyDialog.findViewById(R.id.comfirm);

        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyDialog.dismiss();
            }
        });

        Window mWindow = mMyDialog.getWindow();
        LayoutParams mLp = mWindow.getAttributes();
        // Truncates to whole pixels. For example, a screenWidth of 1080 gives 918 and 720 gives
        // 612.
        int width = (int) (Constant.screenWidth * 0.85);
        mLp.width = width;
        mWindow.setAttributes(mLp);

        mMyDialog.show();
    }

    /**
     * 弹出提示对话框
     * 
     * @param title 标题
     * @param msg 提示的文字
     * @param okListrner yes事件
     * @param cancleListrner no事件
     * @param isCancelable 是否允许触屏取消提示框
     */
    public void showAlertDialog(String title, String msg, OnClickListener okListrner, OnClickListener cancleListrner,
            boolean isCancelable) {
        // Defaults the message gravity to centred.
        showAlertDialog(title, msg, okListrner, cancleListrner, isCancelable, Gravity.CENTER);
    }

    public void showAlertDialog(String title, String msg, OnClickListener okListrner, OnClickListener cancleListrner,
            boolean isCancelable, int gravity) {
        MyDialog.Builder myAlertDiAlertDialogBuilder = new MyDialog.Builder(this);
        myAlertDiAlertDialogBuilder.setTitle(title);
        myAlertDiAlertDialogBuilder.setMessage(msg);
        // Each button is added only when its listener is non-null. The negative button uses
        // exitdesc and the positive uses suredesc.
        if (cancleListrner != null) {
            myAlertDiAlertDialogBuilder.setNegativeButton(R.string.exitdesc, cancleListrner);
        }
        if (okListrner != null) {
            myAlertDiAlertDialogBuilder.setPositiveButton(R.string.suredesc, okListrner);
        }
        // 设置提示文字对齐方式
        myAlertDiAlertDialogBuilder.setMessageGravity(gravity);

        // 设置对话框是否需要点击屏幕任意外出隐藏
        if (isCancelable) {
            myAlertDiAlertDialogBuilder.setCancelable(true);
        } else {
            myAlertDiAlertDialogBuilder.setCancelable(false);
        }

        // Passing isCancelable straight to setCancelable would have the same effect as this
        // if/else.
        myAlertDiAlertDialogBuilder.setAnim(R.style.myDialogAnimStyle);
        myAlertDiAlertDialogBuilder.create().show();
    }

    public void showExitAppDialog() {
        // Confirming exits the app and clears isActive. The negative button only closes the
        // dialog.
        showAlertDialog("", getString(R.string.exit_system), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmApplication.getInstance().exit();
                isActive = false;
            }
        }, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        }, true);
    }

    /**
     * 显示进度条提示框
     * 
     * @param msgresid Dialog消息
     * @return 当前的进度条提示框
     */
    public Dialog showWaitingDialog(String msgresid, final boolean isFinishActivity) {

        Dialog dialog = null;

        try {

            // 防止重复显示
            dismissWaitingDialog();

            // 判断activity有效性
            if (this == null) {
                return dialog;
            }

            View view = LayoutInflater.from(this).inflate(R.layout.waiting_dialog, null);
            TextView msg = (TextView) view.findViewById(R.id.waitingmsg);
            msg.setText(msgresid);
            waitingDialog = new Dialog(this, R.style.MyDialog);
            waitingDialog.setContentView(view);
            waitingDialog.setCancelable(true);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (isFinishActivity) {
                        finish();
                    }
                }
            });
            waitingDialog.show();

        }
        catch (Exception ex) {
            // 打印异常信息
            ex.printStackTrace();
        }

        // Returns the field even after an exception, so the caller may get a null, an earlier
        // dialog, or a dialog that was never shown.
        dialog = waitingDialog;

        return dialog;
    }

    /**
     * 关闭进度条提示框
     */
    public void dismissWaitingDialog() {
        // A dialog that exists but is not showing is left in the field and not nulled.
        try {
            if (isWaitingDialogShowing()) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }
        catch (Exception ex) {
            // 打印异常信息
            ex.printStackTrace();
        }
    }

    /**
     * 获取进度条状态,ture代表需要并正在显示
     * 
     * @return boolean 返回类型
     */
    public boolean isWaitingDialogShowing() {

        if (waitingDialog != null && waitingDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public void setDisconnectSocketOnBg(boolean isDisconnectSocketOnBg) {
        this.isDisconnectSocketOnBg = isDisconnectSocketOnBg;
    }

    public boolean isLogin() {
        // Logged in means getLoginUser returns non-null.
        if (AlarmApplication.getInstance().getLoginUser() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStop() {
        // isThisActivityShowing is cleared here, so a RELOGIN message arriving while the activity
        // is hidden is ignored.
        super.onStop();

        // 代表当前activity没有在显示
        isThisActivityShowing = false;
        boolean isAppOnForeground = Utils.isAppOnForeground(this);
        // The background steps run only when Utils.isAppOnForeground reports that the app itself
        // has left the foreground, not when switching between its own activities.
        if(!isAppOnForeground)
        {
            isActive = false;
            // Schedules the ExitReceiver broadcast 300000 ms, which is five minutes, from now.
            // onResume cancels it if the user comes back sooner.
            exitAppDelayed(this, DEFAULT_TIME_OUT);// 玩家在5分钟内没有返回到appUi上,则彻底退出app
    
            try {
                if (isLogin()) {
                    // The service is stopped only for a logged-in user. Failures are printed and
                    // ignored.
                    AlarmApplication.getInstance().stopAppService();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        AlarmApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with resumeStatService in onResume.
        AlarmApplication.getInstance().pauseStatService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlarmApplication.getInstance().resumeStatService(this);
        // The resumed activity takes back the static baseHandler from any activity that replaced it.
        initBaseHandler();

        isThisActivityShowing = true;
        // isActive is false after a background onStop or after the exit dialog was confirmed.
        // Resuming cancels the pending exit alarm and restarts the server for a logged-in user.
        if (!isActive) {
            // 如果程序不是在activity栈的最上面,如果切换到则马上启动
            isActive = true;
            cancelExitAppDelay(this);
            try {
                if (isLogin()) {
                    AlarmApplication.getInstance().startAppServer();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels only the PendingIntent stored in pdIntent. With no stored intent it does nothing,
     * because the AlarmManager lookup is not used.
     */
    public static void cancelExitAppDelay(Context context) {
        AlarmManager mAlarm;
        mAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pdIntent != null) {
            mAlarm.cancel(pdIntent);
            pdIntent = null;
        }
    }

    /**
     * Any earlier schedule is cancelled first, so at most one exit is pending. The delay is cast
     * to int before being added to the current time. For example, 300000 fires five minutes later,
     * and RTC_WAKEUP wakes the device to deliver it.
     */
    public static void exitAppDelayed(Context context, long delayMill) {
        LogUtil.log("exitAppDelayed");
        cancelExitAppDelay(context);
        Intent intent = new Intent(context, ExitReceiver.class);
        // The action "exit", with request code 0, identifies this broadcast for ExitReceiver.
        intent.setAction("exit");
        pdIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, (int) delayMill);
        AlarmManager alarm;
        alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pdIntent);

    }
}
