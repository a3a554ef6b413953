/*
 * Tests the start, login, registration, profile, password and logout flows end to end under
 * Robolectric with native graphics. Each test builds real activities, types into fields and
 * clicks, then checks the outcome. Local validation shows at once as field errors, toasts or
 * dialogs, while server replies are polled with waitUntil. Started activities and services come
 * from shadow queues in order, so tests drain them between phases. The account and its files are
 * read back through store, and helpers at the end wrap view access, dialog reading and avatar
 * picking.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.elnera.alarm.crop.CropImageActivity;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.socket.MessageServer;
import com.elnera.alarm.ui.activity.EditionStatementUi;
import com.elnera.alarm.ui.activity.ForgetPwdUi;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.OneKeyRegisterUi;
import com.elnera.alarm.ui.activity.SafeUi;
import com.elnera.alarm.ui.activity.SetMeibuMeiHeadImgAndNicUi;
import com.elnera.alarm.ui.activity.SettingUi;
import com.elnera.alarm.ui.activity.UpdatePwdUi;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.alarm.ui.fragment.AccountFragment;
import com.elnera.alarm.util.JsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Start, account and session. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTest {

	// ---- splash and auto-login ----

	@Test
	public void splashLogsInWithTheSavedLoginOrSendsToLogin() throws Exception {
		String email = newUser("splash");
		startLoggedIn(email);
		// the saved password no longer holds (changed elsewhere): the login screen shows the server's error
		app().setLoginPwd("wrong1");
		// WelcomeUi tries the saved login on start; with the password refused, it opens LoginUi
		// instead of the main screen.
		Robolectric.buildActivity(WelcomeUi.class).setup();
		Intent next = nextStarted();
		assertEquals(LoginUi.class.getName(), name(next));
		start(next);
		// dialogMessage reads the latest showing dialog, so this passes only once the started
		// login screen puts up the refusal.
		assertEquals("您输入的密码有误，请重新输入。", dialogMessage());
	}

	// ---- first-run guide and shortcut ----

	@Test
	public void guideOffersShortcutOnceAndLastPageGoesOn() throws Exception {
		// With no saved login, the first start leads to the guide, which asks about a shortcut
		// right away.
		Robolectric.buildActivity(WelcomeUi.class).setup();
		EditionStatementUi guide = start(nextStarted());
		assertEquals("是否创建快捷方式?", dialogMessage());
		clickDialogOk();
		// Accepting sends the install broadcast as the first broadcast of the test, with its
		// launch intent aimed at WelcomeUi.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(WelcomeUi.class.getName(), name((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)));

		ViewPager pager = (ViewPager) guide.findViewById(R.id.vg);
		assertEquals(5, pager.getAdapter().getCount());
		View go = guide.findViewById(R.id.click);
		// Only the last of the five pages, index 4, shows the button that leaves the guide.
		pager.setCurrentItem(3);
		assertEquals(View.INVISIBLE, go.getVisibility());
		pager.setCurrentItem(4);
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		assertEquals(LoginUi.class.getName(), name(nextStarted()));

		// Resetting the dialog shadow makes dialogMessage null unless the second guide start shows
		// a new prompt, which proves the shortcut question is asked only once.
		ShadowDialog.reset();
		Robolectric.buildActivity(EditionStatementUi.class).setup();
		assertNull(dialogMessage());
	}

	// ---- email login ----

	@Test
	public void emailLogin() throws Exception {
		String email = newUser("mail");
		LoginUi login = Robolectric.buildActivity(LoginUi.class).setup().get();
		// The four local checks come first and show at once as field errors, in this order: email
		// empty, email format, password empty, password length.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入邮箱", error(login, R.id.userNameEditText));
		type(login, R.id.userNameEditText, "not-an-email");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("邮箱格式不正确", error(login, R.id.userNameEditText));
		type(login, R.id.userNameEditText, email);
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("请输入密码", error(login, R.id.passwordEditText));
		type(login, R.id.passwordEditText, "short");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("密码长度必须介于6~30位", error(login, R.id.passwordEditText));

		// Only a well-formed pair reaches the server, so the refusal arrives later as a toast and
		// has to be polled for.
		type(login, R.id.passwordEditText, "wrong1");
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(toastIs("您输入的密码有误，请重新输入。"));

		type(login, R.id.passwordEditText, "secret1");
		login.findViewById(R.id.loginButton).performClick();
		// The first successful login goes to the avatar and nickname screen and finishes the login
		// screen.
		assertEquals(SetMeibuMeiHeadImgAndNicUi.class.getName(), name(nextStarted()));
		assertTrue(login.isFinishing());

		// later logins go to the main screen; the login screen is filled in from the last one
		login = Robolectric.buildActivity(LoginUi.class).setup().get();
		assertEquals(email, text(login, R.id.userNameEditText));
		// Clicking without typing succeeds, so the saved password is filled in as well as the
		// email.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(MainUi2.class.getName(), name(nextStarted()));
	}

	// ---- QQ / WeChat / Weibo ----

	@Test
	public void thirdPartySignInRegistersThenLogsIn() throws Exception {
		LoginUi login = Robolectric.buildActivity(LoginUi.class).setup().get();
		// The QQ button signs in with no form and lands on the main screen. The settings then
		// record a third-party login, login type 5 and the platform's user id.
		login.findViewById(R.id.login_by_qq).performClick();
		Intent main = nextStarted();
		assertEquals(MainUi2.class.getName(), name(main));
		SharedPreferences prefs = app().getSettings();
		assertTrue(prefs.getBoolean("isweibologin", false));
		assertEquals(5, prefs.getInt("thirdparty_logintype", 0));
		// The same openID is kept by ShareSDK, in the settings and on the stored account.
		String openID = ShareSDK.getPlatform(app(), QQ.NAME).getDb().getUserId();
		assertEquals(openID, prefs.getString("weiuserid", null));
		assertEquals(openID, store.account(app().getLoginUser().getUserID()).get("openID"));

		// the main screen fetches the platform's avatar and stores it under the name registered
		start(main);
		final int id = app().getLoginUser().getUserID();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return store.file("/alarm/" + id + "/" + store.account(id).get("img")) != null;
			}
		});

		// the next start signs in with the saved account
		skipGuide();
		Robolectric.buildActivity(WelcomeUi.class).setup();
		assertEquals(MainUi2.class.getName(), name(nextStarted()));
	}

	// ---- one-step registration ----

	@Test
	public void oneStepRegistration() throws Exception {
		String taken = newUser("taken");
		LoginUi login = Robolectric.buildActivity(LoginUi.class).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		// Registration is started for a result, so its outcome is later passed back by hand to the
		// login screen.
		ShadowActivity.IntentForResult regIntent = shadowOf(login).getNextStartedActivityForResult();
		OneKeyRegisterUi reg = start(regIntent.intent);
		// The avatar is checked before any field, and the prompt is a toast rather than a field
		// error.
		reg.findViewById(R.id.baseEnter).performClick();
		assertEquals("请设置头像~", ShadowToast.getTextOfLatestToast());
		pickAvatar(reg, true);

		reg.findViewById(R.id.baseEnter).performClick();
		assertEquals("请输入昵称", error(reg, R.id.nameEditText));
		type(reg, R.id.nameEditText, "新人");
		// Checking the female box warns by toast that the choice is final.
		reg.findViewById(R.id.femaleCheckBox).performClick();
		assertEquals("性别选择后将不可修改", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.emailEditText, "new@");
		reg.findViewById(R.id.baseEnter).performClick();
		assertEquals("邮箱格式不正确", error(reg, R.id.emailEditText));
		type(reg, R.id.emailEditText, taken);
		// With a taken email and a spaced password, the local password error shows first; the
		// taken email is reported only after the password is valid.
		type(reg, R.id.passwordEditText, "has space");
		reg.findViewById(R.id.baseEnter).performClick();
		assertEquals("密码不允许有空格", error(reg, R.id.passwordEditText));
		type(reg, R.id.passwordEditText, "secret2");
		reg.findViewById(R.id.baseEnter).performClick();
		waitUntil(toastIs("邮箱已被使用，请重试"));

		// nanoTime makes the address unique, so repeated runs do not hit the taken-email refusal.
		String email = "reg" + System.nanoTime() + "@test.example";
		type(reg, R.id.emailEditText, email);
		reg.findViewById(R.id.baseEnter).performClick();
		Intent main = nextStarted();
		assertEquals(MainUi2.class.getName(), name(main));
		// Passing the registration's result code back makes the login screen finish as well.
		shadowOf(login).receiveResult(regIntent.intent, shadowOf(reg).getResultCode(), null);
		assertTrue(login.isFinishing());
		final int id = app().getLoginUser().getUserID();
		assertEquals("新人", store.account(id).get("uname"));
		// The female box is stored as sex "2", and the typed password is stored as given.
		assertEquals("2", store.account(id).get("sex"));
		assertEquals("secret2", store.account(id).get("pwd"));
		// the main screen uploads the avatar and sets it on the account
		MainUi2 home = start(main);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return store.account(id).get("img").length() > 0;
			}
		});
		assertNotNull(store.file("/alarm/" + id + "/" + store.account(id).get("img")));
		// the email is bound: no bind bar, and the settings' password entry changes the password
		assertEquals(View.GONE, JobHelp.fragment(home, AccountFragment.class).getView().findViewById(R.id.bandingBar).getVisibility());
		SettingUi settings = Robolectric.buildActivity(SettingUi.class).setup().get();
		settings.findViewById(R.id.pwdLayout).performClick();
		assertEquals(UpdatePwdUi.class.getName(), name(shadowOf(settings).getNextStartedActivity()));
	}

	// ---- complete the profile on first login ----

	@Test
	public void firstLoginCompletesProfile() throws Exception {
		String email = newUser("");
		LoginUi login = Robolectric.buildActivity(LoginUi.class).setup().get();
		type(login, R.id.userNameEditText, email);
		type(login, R.id.passwordEditText, "secret1");
		login.findViewById(R.id.loginButton).performClick();
		SetMeibuMeiHeadImgAndNicUi set = start(nextStarted());
		set.findViewById(R.id.baseEnter).performClick();
		// The profile screen's avatar prompt is a toast like the one in registration, but without
		// the tilde.
		assertEquals("请设置头像", ShadowToast.getTextOfLatestToast());
		// This path picks from the gallery, covering the other branch of pickAvatar.
		pickAvatar(set, false);
		set.findViewById(R.id.baseEnter).performClick();
		assertEquals("请输入昵称", error(set, R.id.nameEditText));
		type(set, R.id.nameEditText, "晨光");
		set.findViewById(R.id.baseEnter).performClick();
		assertEquals(MainUi2.class.getName(), name(nextStarted()));
		Map<String, String> account = store.account(app().getLoginUser().getUserID());
		assertEquals("晨光", account.get("uname"));
		assertNotNull(store.file("/alarm/" + app().getLoginUser().getUserID() + "/" + account.get("img")));
		// Completing the profile clears the first-login flag.
		assertFalse(app().isMeiBuMeiLoginFirst());
	}

	// ---- forgotten password ----

	@Test
	public void forgottenPassword() throws Exception {
		String email = newUser("forget");
		LoginUi login = Robolectric.buildActivity(LoginUi.class).setup().get();
		login.findViewById(R.id.forgetPwdButton).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgetPwdUi.class.getName(), name(next));
		ForgetPwdUi forget = start(next);
		// A bare name fails the local email format check before any request is made.
		type(forget, R.id.userNameEditText, "nobody");
		forget.findViewById(R.id.baseEnter).performClick();
		assertEquals("邮箱格式不正确", error(forget, R.id.userNameEditText));
		type(forget, R.id.userNameEditText, "nobody@test.example");
		forget.findViewById(R.id.baseEnter).performClick();
		// A well-formed but unknown address is refused by the server in a dialog, which must be
		// dismissed before retrying.
		waitUntil(dialogIs("用户不存在，请检查您输入的账号是否正确。"));
		clickDialogOk();
		type(forget, R.id.userNameEditText, email);
		forget.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("密码已发送到您的邮箱"));
		clickDialogOk();
		// Dismissing the success dialog closes the screen.
		assertTrue(forget.isFinishing());
	}

	// ---- bind an email and set a password ----

	@Test
	public void bindEmailFromSettings() throws Exception {
		String taken = newUser("other");
		startLoggedIn(newUser("bind"));
		SettingUi settings = Robolectric.buildActivity(SettingUi.class).setup().get();
		// With no email bound, the password entry opens SafeUi for a result rather than
		// UpdatePwdUi.
		settings.findViewById(R.id.pwdLayout).performClick();
		ShadowActivity.IntentForResult safeIntent = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SafeUi.class.getName(), name(safeIntent.intent));
		SafeUi safe = start(safeIntent.intent);

		// An empty email is refused by a dialog here, while a malformed one shows as a field
		// error; both cases are checked.
		submitRefused(safe, R.id.emailEditText, "", R.id.pwdEditText, "secret9", "请输入邮箱");
		type(safe, R.id.emailEditText, "bad.mail");
		safe.findViewById(R.id.baseEnter).performClick();
		assertEquals("邮箱格式不正确", error(safe, R.id.emailEditText));
		// The password rules are checked with the taken email in place, so each refusal is local.
		// The server's "email exists" dialog appears only once the password is valid.
		submitRefused(safe, R.id.emailEditText, taken, R.id.pwdEditText, "", "请输入密码");
		submitRefused(safe, R.id.emailEditText, taken, R.id.pwdEditText, "12345", "密码长度必须介于6~30位");
		submitRefused(safe, R.id.emailEditText, taken, R.id.pwdEditText, "123 456", "密码不允许有空格");
		type(safe, R.id.pwdEditText, "secret9");
		safe.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("邮箱已存在"));
		clickDialogOk();

		String email = "bound" + System.nanoTime() + "@test.example";
		type(safe, R.id.emailEditText, email);
		safe.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("邮箱绑定成功"));
		clickDialogOk();
		// Binding returns RESULT_OK and writes the email and password both to the stored account
		// and to the local settings.
		assertEquals(Activity.RESULT_OK, shadowOf(safe).getResultCode());
		Map<String, String> account = store.account(app().getLoginUser().getUserID());
		assertEquals(email, account.get("email"));
		assertEquals("secret9", account.get("pwd"));
		assertEquals(email, app().getSettings().getString("email", null));
		assertEquals("secret9", app().getSettings().getString("pwd", null));

		// once bound, the password entry of the settings changes the password
		settings = Robolectric.buildActivity(SettingUi.class).setup().get();
		settings.findViewById(R.id.pwdLayout).performClick();
		assertEquals(UpdatePwdUi.class.getName(), name(shadowOf(settings).getNextStartedActivity()));
	}

	// ---- change the password ----

	@Test
	public void changePassword() throws Exception {
		String email = newUser("change");
		startLoggedIn(email);
		UpdatePwdUi update = Robolectric.buildActivity(UpdatePwdUi.class).setup().get();
		submitRefused(update, R.id.oldPwd, "secret1", R.id.newPwd, "", "请输入密码");
		submitRefused(update, R.id.oldPwd, "secret1", R.id.newPwd, "abc", "密码长度必须介于6~30位");
		// The spaced old password gets the space refusal, so the rule covers both fields.
		submitRefused(update, R.id.oldPwd, "sec ret1", R.id.newPwd, "secret3", "密码不允许有空格");
		EditText typed = (EditText) update.findViewById(R.id.newPwd);
		// Selection 7 puts the caret at the end of the seven-character "secret3".
		typed.setSelection(7);
		typed.getText().insert(7, "中"); // typed: Chinese is taken out again
		assertEquals("不可以输入中文字符", ShadowToast.getTextOfLatestToast());
		assertEquals("secret3", typed.getText().toString());
		typed.setSelection(3);
		typed.getText().insert(3, "中"); // in the middle too: the rest of the password stays
		assertEquals("secret3", typed.getText().toString());
		// A well-formed but wrong old password is refused by the server, in a dialog.
		type(update, R.id.oldPwd, "wrong1");
		update.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("原密码错误"));
		clickDialogOk();

		type(update, R.id.oldPwd, "secret1");
		update.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("密码修改成功"));
		clickDialogOk();
		assertTrue(update.isFinishing());
		assertEquals("secret3", store.account(app().getLoginUser().getUserID()).get("pwd"));
		assertEquals("secret3", app().getSettings().getString("pwd", null));
		// A successful change sets the login user's isChangePwd to 1; compare
		// loginElsewhereEndsTheChatAndAsksToLogInAgain, where a user who has set a password is
		// sent to the login screen.
		assertEquals(1, app().getLoginUser().getConfig().getIsChangePwd());
	}

	// ---- log out ----

	@Test
	public void logoutClearsTheAccount() throws Exception {
		String email = newUser("bye");
		startLoggedIn(email);
		// Authorizing QQ first gives assertLoggedOut a platform user id that it can see cleared.
		Platform qq = ShareSDK.getPlatform(app(), QQ.NAME);
		qq.setPlatformActionListener(null);
		qq.authorize();
		SettingUi settings = Robolectric.buildActivity(SettingUi.class).setup().get();

		// with no email bound, logging out first asks to bind one (SafeUi), then logs out
		settings.findViewById(R.id.loginOutLayout).performClick();
		assertEquals("还没有绑定邮箱，退出后可能无法登录，确定退出吗？", dialogMessage());
		clickDialogOk();
		ShadowActivity.IntentForResult safeIntent = shadowOf(settings).getNextStartedActivityForResult();
		SafeUi safe = start(safeIntent.intent);
		type(safe, R.id.emailEditText, email);
		type(safe, R.id.pwdEditText, "secret1");
		safe.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("邮箱绑定成功"));
		clickDialogOk();
		// SafeUi's result code and data are handed back by hand, after which the settings screen
		// logs out.
		shadowOf(settings).receiveResult(safeIntent.intent, shadowOf(safe).getResultCode(), shadowOf(safe).getResultIntent());
		assertEquals(LoginUi.class.getName(), name(nextStarted()));
		assertLoggedOut();
		// Empties the started-activity queue so the next login's check sees only new screens.
		drainStarted();

		// a bound user is only asked to confirm
		startLoggedIn(email);
		settings = Robolectric.buildActivity(SettingUi.class).setup().get();
		settings.findViewById(R.id.loginOutLayout).performClick();
		assertEquals("确定退出登录吗？", dialogMessage());
		clickDialogOk();
		assertEquals(LoginUi.class.getName(), name(nextStarted()));
		assertLoggedOut();
	}

	private void assertLoggedOut() {
		SharedPreferences prefs = app().getSettings();
		// Each default is chosen opposite to the expected value, so a missing key fails: isLogin
		// must be stored as false and userid stored as 0.
		assertFalse(prefs.getBoolean("isLogin", true));
		assertNull(prefs.getString("pwd", null));
		assertEquals(0, prefs.getInt("userid", -1));
		assertNull(UserDao.getInstance().getLoginUser());
		assertNull(ShareSDK.getPlatform(app(), QQ.NAME).getDb().getUserId());
		// Logging out stops the chat service, and the last entry under the JPush tag is stopPush.
		assertEquals(MessageServer.class.getName(), name(shadowOf(app()).getNextStoppedService()));
		List<ShadowLog.LogItem> push = ShadowLog.getLogsForTag("JPush");
		assertEquals("stopPush", push.get(push.size() - 1).msg);
		waitUntil(new Callable<Boolean>() { // the server has ended the session
			@Override
			public Boolean call() throws Exception {
				return JsonUtil.getCode(RestfulHelper.get(Url.getUri(Url.CHANGE_USERINFO))) == 4;
			}
		});
	}

	// ---- re-login ----

	@Test
	public void sessionLossLogsInAgainAndResends() throws Exception {
		startLoggedIn(newUser("again"));
		// Each rename first has the server drop the session. A success toast and the new name on
		// the account then show that the app logged in again and resent the change.
		renameAfterSessionLoss("改名");
		// a third-party account has no email: it logs in again by user id
		ShadowToast.reset();
		Robolectric.buildActivity(LoginUi.class).setup().get().findViewById(R.id.login_by_wechat).performClick();
		// The WeChat sign-in's started activity is consumed so it does not linger in the queue.
		nextStarted();
		renameAfterSessionLoss("微信改名");
	}

	private static void renameAfterSessionLoss(String name) throws Exception {
		RestfulHelper.get(Url.getUri(Url.LOGOUT_USER)); // the server forgets the session
		SettingUi settings = Robolectric.buildActivity(SettingUi.class).setup().get();
		type(settings, R.id.userNikename, name);
		settings.findViewById(R.id.baseEnter).performClick();
		waitUntil(toastIs("修改成功~"));
		assertEquals(name, store.account(app().getLoginUser().getUserID()).get("uname"));
	}

	@Test
	public void loginElsewhereEndsTheChatAndAsksToLogInAgain() throws Exception {
		MessageMinaServer.getInstance(app()).stopServer();
		String email = newUser("twice");
		MainUi2 main = startLoggedIn(email);
		// A user who never changed the password is handled by finishing the main screen and
		// killing the process.
		kickedFromChat();
		clickDialogOk();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// a user who has set a password is logged out to the login screen instead
		drainStarted();
		startLoggedIn(email);
		// Changing the password to the same value is enough to set isChangePwd, as in
		// changePassword.
		UpdatePwdUi update = Robolectric.buildActivity(UpdatePwdUi.class).setup().get();
		type(update, R.id.oldPwd, "secret1");
		type(update, R.id.newPwd, "secret1");
		update.findViewById(R.id.baseEnter).performClick();
		waitUntil(dialogIs("密码修改成功"));
		clickDialogOk();
		kickedFromChat();
		clickDialogOk();
		assertEquals(LoginUi.class.getName(), name(nextStarted()));
		assertFalse(app().isHasLogIn());
	}

	/** Runs the chat the app started, then logs the same account in to the chat elsewhere; waits for the app's prompt. */
	private static void kickedFromChat() throws Exception {
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(MessageServer.class.getName(), name(service));
		// The service is created and given a start command by hand, because Robolectric only
		// records startService calls.
		final ServiceController<MessageServer> chat = Robolectric.buildService(MessageServer.class, service).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MessageMinaServer.isSocketConn;
			}
		});
		// the other device logs in again should the app's login reach the server second
		final Socket other = new Socket("127.0.0.1", Url.SERVER_PORT);
		final BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), "UTF-8"));
		// The login is one newline-terminated JSON line carrying this user's id and the password
		// secret1.
		final String login = "{\"msgID\":201,\"type\":1,\"data\":{\"userID\":" + app().getLoginUser().getUserID()
				+ ",\"pwd\":\"secret1\"}}\n";
		other.getOutputStream().write(login.getBytes("UTF-8"));
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// ready() lets each poll read only lines already received, so readLine never
				// blocks the wait and the dialog check runs on every poll.
				while (in.ready()) {
					if (in.readLine().contains("\"result\":3")) {
						other.getOutputStream().write(login.getBytes("UTF-8"));
					}
				}
				return "您的账号在别处登录，请重新登录".equals(dialogMessage());
			}
		});
		// Once the prompt shows, the app's own chat connection is down.
		assertFalse(MessageMinaServer.isSocketConn);
		other.close();
		chat.destroy();
	}

	// ---- helpers ----

	private static AlarmApplication app() {
		return AlarmApplication.getInstance();
	}

	private static String name(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * setText replaces the whole field content, so each call starts from empty.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String error(Activity a, int id) {
		// This is null when the field has no error set.
		CharSequence error = ((TextView) a.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog, when it is no longer showing, or when it has no
		// message view, so polls can wait for a prompt and tests can assert that none appeared.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private static void clickDialogOk() {
		// Clicks the latest dialog's ok button whether or not it is still showing.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
	}

	/** Fills two fields, submits, and expects the screen's dialog to refuse with the message. */
	private static void submitRefused(Activity a, int field1, String value1, int field2, String value2, String message) {
		// The message is read right after the click with no waiting, so only refusals shown
		// synchronously pass.
		type(a, field1, value1);
		type(a, field2, value2);
		a.findViewById(R.id.baseEnter).performClick();
		assertEquals(message, dialogMessage());
		clickDialogOk();
	}

	private static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compares against the latest toast only, so an earlier toast with the same text
				// satisfies it at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	private static Callable<Boolean> dialogIs(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(dialogMessage());
			}
		};
	}

	/**
	 * Picks an avatar as a user does: the source dialog, the camera (which writes the photo where it is
	 * asked to) or the gallery (which hands back a picture's uri), then the crop screen's save.
	 */
	private static void pickAvatar(Activity host, boolean camera) throws Exception {
		host.findViewById(R.id.headImg).performClick();
		// The source dialog offers camera and gallery, and the chosen one starts an activity for a
		// result.
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.cameraView : R.id.picView).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
		Intent data = null;
		if (camera) {
			assertEquals("android.media.action.IMAGE_CAPTURE", pick.intent.getAction());
			// The camera result carries no data; the photo is simply written to the EXTRA_OUTPUT
			// path the app asked for.
			writePhoto(new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
			File picture = new File(app().getCacheDir(), "gallery.jpg");
			writePhoto(picture);
			// The gallery result hands back a file uri for a photo in the cache dir.
			data = new Intent().setData(Uri.fromFile(picture));
		}
		shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, data);
		ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), name(crop.intent));
		// The crop screen is built from the app's crop intent, and its save result is passed back
		// to the host.
		CropImageActivity cropUi = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropUi.findViewById(R.id.cropSave).performClick();
		shadowOf(host).receiveResult(crop.intent, shadowOf(cropUi).getResultCode(), shadowOf(cropUi).getResultIntent());
		// Drops anything started meanwhile, so the caller's later checks see only screens started
		// after the avatar is set.
		drainStarted();
	}

	/** Forgets the activities started so far (screens the test has already driven). */
	private static void drainStarted() {
		// getNextStartedActivity removes the intent it returns, so looping until null empties the
		// queue.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// already handled
		}
	}

	private static void writePhoto(File file) throws Exception {
		// The parent directory may not exist yet, as with the camera's output path.
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Writes a solid 400x300 JPEG; the real encoding relies on the class's NATIVE graphics
		// mode.
		photo.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
