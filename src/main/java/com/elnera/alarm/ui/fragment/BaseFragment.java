/*
 * Base fragment that borrows the host BaseActivity's title bar, tips bar and side layouts, and
 * gives subclasses shared helpers for the title, image loading, network requests, dialogs and
 * navigation. initView copies the widget references from the activity into this fragment; it runs
 * on create, on view creation and each time the fragment is shown again. Requests go through
 * addAsyncTack, which runs an MbmAsyncTask on the thread pool and records it in taskList. Results
 * come back to the three-argument handleNetWorkData, which updates the tips bar and then calls the
 * two-argument hook that subclasses override. onDestroy cancels every recorded task, and the
 * dialog helpers keep at most one info dialog and one waiting dialog in fields, dismissing the old
 * one before showing a new one.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.elnera.alarm.R;
import com.elnera.alarm.http.AsyncTask;
import com.elnera.alarm.http.GetS3InfoTask;
import com.elnera.alarm.http.MbmAsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.view.MyDialog;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the shared back and right title buttons, and as the callback for
 * every MbmAsyncTask it starts.
 */
public class BaseFragment extends Fragment implements View.OnClickListener,
		MbmAsyncTask.MbmAsyncTaskCb {

	/**
	 * One ImageLoader singleton is fetched when the class loads and is shared by every loadImage
	 * overload.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * These widget fields are not built by the fragment: initView copies them from the host
	 * activity, so changing their text, visibility or listeners changes the activity's shared
	 * title bar.
	 */
	public TextView baseBtn;

	public TextView baseback;

	public TextView titleView;

	public TextView listViewBtn;

	public TextView gridViewBtn;

	public View listChangeView;

	public View titleLoadView;

	public TextView tipsTextView;

	public ImageView tipsIcon;

	public View titleBar;

	/**
	 * 任务集合
	 */
	private List<MbmAsyncTask> taskList = new ArrayList<MbmAsyncTask>();

	/**
	 * Holds the waiting dialog now on screen; showWaitingDialog replaces it and
	 * dismissWaitingDialog sets it back to null.
	 */
	private Dialog waitingDialog;
	/**
	 * Set by showProgress and never cleared, so isProgressShowing asks the dialog itself rather
	 * than relying on a null check.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Containers in the activity's title bar into which subclasses add their own views through the
	 * add and visibility helpers below.
	 */
	private FrameLayout rightLayout;

	private FrameLayout leftLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView casts getActivity() to BaseActivity, so any host that is not a BaseActivity
		// fails here with a ClassCastException.
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs initView again so that references still null at onCreate are filled once the
		// activity has its views; the returned view is whatever the superclass gives.
		initView();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Each field is copied only while it is still null, so calling this many times is harmless and
	 * a subclass that set its own widget keeps it.
	 */
	private void initView() {

		BaseActivity baseActivity = (BaseActivity) getActivity();
		if (titleBar == null) {
			titleBar = baseActivity.titleBar;
		}
		if (titleView == null) {
			titleView = baseActivity.titleView;
		}
		if (baseback == null) {
			baseback = baseActivity.baseback;
		}
		if (baseBtn == null) {
			baseBtn = baseActivity.baseBtn;
		}

		if (tipsTextView == null) {
			tipsTextView = baseActivity.tipsTextView;
		}
		if (tipsIcon == null) {
			tipsIcon = baseActivity.tipsIcon;
		}
		if (titleLoadView == null) {
			titleLoadView = baseActivity.titleLoadView;
		}
		if (rightLayout == null) {
			rightLayout = baseActivity.rightLayout;
		}
		if (leftLayout == null) {
			leftLayout = baseActivity.leftLayout;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Refreshes the borrowed references when the fragment becomes visible again after being
		// hidden.
		if (!hidden) {
			initView();
		}
	}

	/**
	 * Both buttons report to onClick, which picks the handler by view id.
	 */
	public void setTopViewClickEvent() {
		if (baseback != null) {
			baseback.setOnClickListener(this);
		}
		if (baseBtn != null) {
			baseBtn.setOnClickListener(this);
		}
	}

	/**
	 * A title of 0 leaves the current text; otherwise the text is set and any compound drawables
	 * are cleared. A rightButtonImg of 0 hides the right button, any other value becomes its
	 * background. The click listeners are wired last.
	 */
	protected void initTitleBar(int title, boolean isShowBackButton,
			int rightButtonImg) {
		if (title != 0 && titleView != null) {
			titleView.setText(title);
			titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
		}
		if (isShowBackButton) {
			baseback.setVisibility(View.VISIBLE);
		} else {
			baseback.setVisibility(View.GONE);
		}
		if (baseBtn != null) {
			if (rightButtonImg == 0) {
				baseBtn.setVisibility(View.GONE);
			} else {
				baseBtn.setVisibility(View.VISIBLE);
				baseBtn.setBackgroundResource(rightButtonImg);
			}
		}

		setTopViewClickEvent();
	}

	/**
	 * A null or empty title leaves the current text unchanged.
	 */
	protected void setTitle(String title) {
		if (!StringUtil.isEmptyString(title)) {
			titleView.setText(title);
		}
	}

	protected void addRightLayoutContent(View view) {
		rightLayout.addView(view);
	}

	protected void addLeftLayoutContent(View view) {
		leftLayout.addView(view);
	}

	protected void setRightLayoutVisible(boolean isVisible) {
		rightLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	protected void setLeftLayoutVisible(boolean isVisible) {
		leftLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setTitleLoading(boolean value) {
		titleLoadView.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the logged-in user from the application object; isLogin treats null as logged out.
	 */
	public User getUser() {
		return AlarmApplication.getInstance().getLoginUser();
	}
	/**
	 * Uses the shared options from getDisplayImageOptions.
	 */
	public static void loadImage(String requestUrl, ImageView imageView) {
		loadImage(requestUrl, imageView, getDisplayImageOptions());
	}

	public static void loadHeadImage(String requestUrl, ImageView imageView,
			int aw_resource_sex) {
		// the default head image is used regardless of sex
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mbm_default_head_img)
				.showImageForEmptyUri(R.drawable.mbm_default_head_img).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		loadImage(requestUrl, imageView, options);
	}

	public static void loadImage(String requestUrl, ImageView imageView,
			DisplayImageOptions options) {
		loadImage(requestUrl, imageView, options, null);
	}

	/**
	 * An http URL or an empty string passes through unchanged. Any other string keeps its value
	 * only when it contains a slash followed by a non-empty name: "a/b.png" stays as it is, while
	 * "photos/" (slash at index 6, name "") or a string without any slash becomes "", so the
	 * loader shows its empty-URI image. If the check throws, nothing is displayed.
	 */
	public static void loadImage(String requestUrl, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener loadingListener) {
		try {
			if (!StringUtil.isEmptyString(requestUrl)
					&& !StringUtil.isHttpUrl(requestUrl)) {
				int index = requestUrl.lastIndexOf("/");
				if (index == -1) {
					requestUrl = "";
				} else {
					String imageName = requestUrl.substring(index + 1);
					if (StringUtil.isEmptyString(imageName)) {
						requestUrl = "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		imageLoader.displayImage(requestUrl, imageView, options, loadingListener);
	}

	/**
	 * Built lazily on the first getDisplayImageOptions call and reused by every later call.
	 */
	private static DisplayImageOptions	options;

	/**
	 * Caches in memory and on disk, honours EXIF orientation, and uses RGB_565, which stores two
	 * bytes per pixel instead of the four of ARGB_8888.
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.mbm_default_photo)
					.showImageForEmptyUri(R.drawable.limit_show_head_bg)
					.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return options;
	}

	/**
	 * Does nothing once the fragment is detached. When S3 info is missing, a GetS3InfoTask is
	 * started with a callback that ignores its result, and the request goes ahead without waiting
	 * for it. An empty URL is only logged. The task runs on the thread pool, so several requests
	 * run in parallel, and it is recorded so onDestroy can cancel it; after onDestroy taskList is
	 * null and new tasks are no longer tracked.
	 */
	public void addAsyncTack(int requestFlag, String url, String id,
			RestfulHelper.RequestMethod requestMethod) {
		if (getActivity() == null) {
			return;
		}
		if (!Utils.isS3InfoExist()) {
			GetS3InfoTask getS3InfoTask = new GetS3InfoTask();
			getS3InfoTask.runTask(new GetS3InfoTask.GetS3CallBack() {

				@Override
				public void handleS3CallBack(boolean result) {
				}
			});
		}
		if (!StringUtil.isEmptyString(url)) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "创建新的下载任务");
			MbmAsyncTask task = new MbmAsyncTask(requestFlag, requestMethod,
					this, id);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			if (taskList != null) {
				taskList.add(task);
			}
		} else {
			LogUtil.log(LogUtil.LOG_ENUM.INFO + "传入的url非法：" + url);
		}
	}

	/**
	 * Same request with an empty id.
	 */
	public void addAsyncTack(int requestFlag, String url,
			RestfulHelper.RequestMethod requestMethod) {
		addAsyncTack(requestFlag, url, "", requestMethod);
	}

	@Override
	public void preRequest() {

	}

	/**
	 * Subclass hook for request results; the three-argument version calls it after updating the
	 * tips bar, including when the result is null.
	 */
	public void handleNetWorkData(String result, int getCode) {

	}

	@Override
	public void handleNetWorkData(String result, int getCode, String id) {
		// A null result while attached shows the network-error tips bar. A non-null result hides
		// the bar unless its code is the timeout code, in which case the bar is left as it is.
		if (result == null && getActivity() != null) {
			showTipsBar(R.string.system_desc4, R.drawable.mbm_net_error);
		} else {
			if (JsonUtil.getCode(result) != JsonUtil.ERROR_TIMEOUT) {
				if (result != null) {
					hideTipsBar();
				}
			}
		}
		handleNetWorkData(result, getCode);
	}

	@Override
	public void onClick(View view) {
		// The back button's id leads to onLeftButtonClick and R.id.baseEnter leads to
		// onRightButtonClick; other ids are ignored.
		switch (view.getId()) {
		case R.id.baseback:
			onLeftButtonClick();
			break;
		case R.id.baseEnter:
			onRightButtonClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Pops the fragment back stack when it has entries; with an empty stack the host activity is
	 * finished instead.
	 */
	public void onLeftButtonClick() {
		FragmentActivity activity = getActivity();
		int backStackEntryCount = activity
				.getSupportFragmentManager().getBackStackEntryCount();
		if (backStackEntryCount == 0) {
			activity.finish();
		} else {
			activity
					.getSupportFragmentManager().popBackStack();
		}
	}

	public void onRightButtonClick() {

	}

	/**
	 * A null context shows nothing. canCancel controls both the back key and touches outside the
	 * dialog.
	 */
	public void showProgress(Context context, String title, String message,
			boolean canCancel) {
		if (context != null) {
			progressDialog = ProgressDialog.show(context, title, message);
			progressDialog.setCancelable(canCancel);
			progressDialog.setCanceledOnTouchOutside(canCancel);
		}
	}

	public void closeProgress() {
		if (progressDialog != null && isProgressShowing()) {
			progressDialog.dismiss();
		}
	}

	public boolean isProgressShowing() {
		return progressDialog != null ? progressDialog.isShowing() : false;
	}

	/**
	 * Sets the window's soft input mode so the keyboard is shown; this needs an attached activity.
	 */
	public void showSoftKeyBoard() {
		getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * The info dialog now shown; showInfoDialog dismisses an open one first, and the default
	 * button handlers set this back to null.
	 */
	private MyDialog	infoDialog;

	public void gotoChat(int getUID) {
		Intent intent = new Intent(getActivity(), MessageUi.class);
		// The user id travels to MessageUi under the "keyID" extra.
		intent.putExtra("keyID", getUID);
		startActivity(intent);
	}

	public void gotoTicket() {
		startActivity(new Intent(getActivity(), TicketUi.class));
	}

	public boolean isLoginUser(int userID) {
		// The isLogin check runs first, so getUser() is not dereferenced when nobody is logged in.
		return isLogin() && getUser().getUserID() == userID;
	}

	public void gotoIndex() {
		Intent intent = new Intent(getActivity(), LoginUi.class);
		// Request code 9 identifies the login result in onActivityResult.
		startActivityForResult(intent, 9);
	}

	public void gotoMain(int index) {
		Intent intent = new Intent(getActivity(), MainUi2.class);
		intent.putExtra("index", index);
		startActivity(intent);
	}

	public void showTipsBar(String text, int getIcon) {
		// A color of 0 keeps the tips text's current color.
		showTipsBar(text, 0, getIcon);
	}

	public boolean isLogin() {
		return getUser() != null;
	}

	public void showTipsBar(int text, int getIcon) {
		showTipsBar(getResources().getString(text), getIcon);
	}

	public void hideTipsBar() {
		// Acts only while the bar is visible, so the delayed hide and a later network result do
		// not both animate. The bar is set to GONE, then slides up by its own height while fading
		// out over one second; fillAfter keeps the end state.
		if (tipsTextView != null
				&& ((View) tipsTextView.getParent()).getVisibility() == View.VISIBLE) {
			((View) tipsTextView.getParent()).setVisibility(View.GONE);
			AnimationSet animationSet2 = new AnimationSet(true);
			TranslateAnimation translateAnimation2 = new TranslateAnimation(
					0, 0, 0, -tipsTextView.getHeight());
			translateAnimation2.setDuration(1000);

			AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
			alphaAnimation2.setDuration(1000);

			animationSet2.addAnimation(translateAnimation2);
			animationSet2.addAnimation(alphaAnimation2);
			animationSet2.setFillAfter(true);
			((View) tipsTextView.getParent()).startAnimation(animationSet2);
		}
	}

	public void showTipsBar(String text, int color, int getIcon) {
		// With no tips view or an empty text nothing happens. The bar slides down from its own
		// height above (a 40 px bar starts 40 px higher) while fading in over one second.
		if (tipsTextView != null && !StringUtil.isEmptyString(text)) {
			tipsTextView.setText(text);
			tipsIcon.setImageResource(getIcon);
			if (color != 0) {
				tipsTextView.setTextColor(color);
			}
			((View) tipsTextView.getParent()).setVisibility(View.VISIBLE);
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					0, 0, -tipsTextView.getHeight(), 0);
			translateAnimation.setDuration(1000);

			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(1000);

			animationSet.addAnimation(translateAnimation);
			animationSet.addAnimation(alphaAnimation);
			animationSet.setFillAfter(true);
			((View) tipsTextView.getParent()).startAnimation(animationSet);
			// Queues hideTipsBar on the title bar's handler 3000 ms later; every call queues its
			// own hide.
			titleBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideTipsBar();

				}
			}, 3000);
		}
	}

	public void showTipsBar(int text, int color, int getIcon) {
		showTipsBar(getResources().getString(text), color, getIcon);
	}

	public void showInfoDialog(String message) {
		// No title, default button texts, an OK button only, and cancelable.
		showInfoDialog(null, message, null, null, null, null, true);
	}

	public void showInfoDialog(String message,
			DialogInterface.OnClickListener okOnClickListener,
			boolean isShowNegativeButton, boolean isCancelable) {
		// When asked, adds a cancel button that dismisses the dialog and clears infoDialog.
		if (isShowNegativeButton) {
			showInfoDialog(null, message, okOnClickListener,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							infoDialog = null;
						}
					}, null, null, isCancelable);
		} else {
			showInfoDialog(null, message, okOnClickListener, null, null, null,
					isCancelable);
		}
	}

	public void showInfoDialog(String message,
			DialogInterface.OnClickListener okOnClickListener,
			DialogInterface.OnClickListener cancelOnClickListener,
			boolean isCancelable) {
		showInfoDialog(null, message, okOnClickListener, cancelOnClickListener,
				null, null, isCancelable);
	}

	/**
	 * The title is set only when not empty; empty button texts fall back to the suredesc and
	 * exitdesc strings; a null OK listener just dismisses. A cancel button appears only when a
	 * cancel listener is given. Outside touches never close the dialog, and the back key follows
	 * isCancelable. Any exception is printed and the dialog is not shown.
	 */
	public void showInfoDialog(String title, String message,
			DialogInterface.OnClickListener okOnClickListener,
			DialogInterface.OnClickListener cancelOnClickListener,
			String okStr, String cancelStr, boolean isCancelable) {
		try {
			if (infoDialog != null && infoDialog.isShowing()) {
				infoDialog.dismiss();
				infoDialog.cancel();
				infoDialog = null;
			}
			MyDialog.Builder builder = new MyDialog.Builder(getActivity());
			if (!StringUtil.isEmptyString(title)) {
				builder.setTitle(title);
			}
			builder.setMessage(message);
			if (okOnClickListener == null) {
				okOnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						infoDialog = null;
					}
				};
			}
			builder.setPositiveButton(StringUtil.isEmptyString(okStr) ? getString(R.string.suredesc)
					: okStr, okOnClickListener);
			if (cancelOnClickListener != null) {
				builder.setNegativeButton(
						StringUtil.isEmptyString(cancelStr) ? getString(R.string.exitdesc)
								: cancelStr, cancelOnClickListener);
			}
			builder.setAnim(R.style.myDialogAnimStyle);
			builder.setCancelable(isCancelable);
			infoDialog = builder.create();
			infoDialog.setCanceledOnTouchOutside(false);
			infoDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These overloads default to a cancelable dialog and resolve string resource ids before
	 * calling the main version.
	 */
	public Dialog showWaitingDialog(int waitingMessageID, boolean isFinish) {
		return showWaitingDialog(getResources().getString(waitingMessageID),
				isFinish, true);
	}

	public Dialog showWaitingDialog(String msg, boolean isFinish) {
		return showWaitingDialog(msg, isFinish, true);
	}

	public Dialog showWaitingDialog(int waitingMessageID, boolean isFinish,
			boolean isCancelable) {
		return showWaitingDialog(getResources().getString(waitingMessageID),
				isFinish, isCancelable);
	}

	/**
	 * The score parameter is the message shown. Returns null when detached. With isFinish set,
	 * cancelling the dialog, by the back key when it is cancelable, also finishes the host
	 * activity.
	 */
	public Dialog showWaitingDialog(String score, final boolean isFinish,
			boolean isCancelable) {
		Dialog result = null;
		dismissWaitingDialog();
		if (getActivity() != null) {
			int style_waiting = R.style.MyDialog;
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.waiting_dialog, null);
			TextView msgTextView = (TextView) view.findViewById(R.id.waitingmsg);
			msgTextView.setText(score);
			waitingDialog = new Dialog(getActivity(), style_waiting);
			waitingDialog.setContentView(view);
			waitingDialog.setCancelable(isCancelable);
			waitingDialog.setCanceledOnTouchOutside(false);
			waitingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							if (getActivity() != null && isFinish) {
								getActivity().finish();
							}
						}
					});
			waitingDialog.show();
			result = waitingDialog;
		}
		return result;
	}

	/**
	 * A dialog that is not showing is neither dismissed nor cleared.
	 */
	public void dismissWaitingDialog() {
		if (isWaitingDialogShowing()) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	public boolean isWaitingDialogShowing() {
		return waitingDialog != null && waitingDialog.isShowing();
	}

	/**
	 * Returns false here; subclasses may override it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		/***
		 * 取消所有任务
		 */
		if (taskList != null) {
			for (MbmAsyncTask task : taskList) {
				// cancel(true) may interrupt tasks that are still running; the list is then
				// cleared and set to null.
				task.cancel(true);
			}
			taskList.clear();
			taskList = null;
		}
	}
}
