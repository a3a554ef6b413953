/*
 * Drives the gift, coin and payment screens end to end under Robolectric. Each test logs a fresh
 * user in with startLoggedIn, walks from MainUi2 to a screen and taps its views. It then compares
 * what the screen shows with the server's own records (store.coins, ApiAs.orders, chat messages).
 * Gifts are sent on the server with ApiAs.call and spend, before or after login, which is how a
 * test makes the app's known balance differ from the server's. ApiAs.whileServerWaits holds back
 * server answers, so a screen's cached first page can be seen before fresh data replaces it. The
 * private helpers find the payment chooser, the bill fragments by type and a row's gift name.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.elnera.alarm.JobHelp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.alipay.MobileSecurePayHelper;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ChatMessageInfo;
import com.elnera.alarm.service.MessageInfoService;
import com.elnera.alarm.ui.activity.AccountDillUi;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.PayCardUi;
import com.elnera.alarm.ui.activity.TicketUi;
import com.elnera.alarm.ui.activity.UserGiftUi;
import com.elnera.alarm.ui.fragment.AccountDillFragmentPager;
import com.elnera.alarm.ui.fragment.PayCardFragment;
import com.elnera.alarm.social.Gestures;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.standin.ApiAs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Gifts, coins and payment; billing stays unpaid throughout. */
public class GiftCoinJobsTest extends AppTest {

	/** From a user's home page a gift of the catalogue is sent; coins go, the chat keeps a gift message. */
	@Test
	public void sendGiftFromHomePage() throws Exception {
		// The recipient exists only on the server; the test logs in as a second new user, so the
		// coins leave the login's account.
		int to = otherUser("乙");
		MainUi2 main = startLoggedIn(newUser("甲"));
		// HomePageUi is opened for the recipient's id; its content only becomes visible once its
		// load finishes, hence the wait before tapping the gift button.
		final Activity home = start(new Intent(main, HomePageUi.class).putExtra("userID", to));
		waitUntil(() -> home.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.giveGiftBtn).performClick();
		BuyGiftUi buy = start(nextStarted());
		// A newly made user shows 1000 coins, the same starting balance the other tests check.
		assertEquals("1000", text(buy, R.id.myTicketCount));
		GridView grid = (GridView) buy.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount()); // the gifts on sale of the login's catalogue
		// Position 2 is the third gift of the grid; worked: 1000 − 520 = 480, the balance asserted
		// below.
		grid.performItemClick(null, 2, 2); // 钻戒, 520 coins
		// The confirm dialog's ok button sends the gift, and the screen finishes only on success.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> buy.isFinishing());
		assertEquals("礼品赠送成功~", ShadowToast.getTextOfLatestToast());
		assertEquals(480, store.coins(myID()));
		// Both the server and the app's in-memory login user must read 480, so the app updates its
		// local currency after a successful gift.
		assertEquals(480, AlarmApplication.getInstance().getLoginUser().getVip().getCurrency());
		// Type 11 messages to the recipient hold the gifts; the stored giftID 3 matches the grid
		// position 2 that was tapped.
		List<ChatMessageInfo> msgs = MessageInfoService.getInstance().getMsgAllByType(to, 11);
		assertEquals(1, msgs.size());
		assertEquals(3, msgs.get(0).giftID);
	}

	/** The balance checks of a gift: too few coins here leads to TicketUi; too few on the server (25) is told. */
	@Test
	public void giftBalanceChecks() throws Exception {
		int to = otherUser("乙");
		String email = newUser("甲");
		int me = ApiAs.userID(email);
		// Worked: gift 3 costs 520 and gift 2 costs 50, so 1000 − 520 − 9 × 50 = 30.
		spend(me, to, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2); // 520 + 9 × 50: 30 coins left
		// The login comes after that spend, so the app loads 30 as its balance.
		MainUi2 main = startLoggedIn(email);
		// Three gifts of id 1 at 10 coins each take the server from 30 to 0 after login, so the
		// app and the server now disagree.
		spend(me, to, 1, 1, 1); // the server's balance drops to 0; the app still knows 30
		BuyGiftUi buy = start(new Intent(main, BuyGiftUi.class).putExtra("userID", to).putExtra("uname", "乙"));
		assertEquals("30", text(buy, R.id.myTicketCount));
		GridView grid = (GridView) buy.findViewById(R.id.gridView);

		// 50 is more than the 30 the app knows, so the app refuses locally with a dialog offering
		// to buy coins.
		grid.performItemClick(null, 1, 1); // 巧克力, 50 coins
		Dialog low = ShadowDialog.getLatestDialog();
		assertEquals("金币不足，是否去购买金币？", ((TextView) low.findViewById(R.id.message)).getText().toString());
		low.findViewById(R.id.ok_button).performClick();
		// Confirming that dialog opens TicketUi.
		assertEquals(TicketUi.class.getName(), nextStarted().getComponent().getClassName());

		// 10 fits within the app's 30, so this gift passes the local check and goes to the server,
		// whose balance is 0.
		grid.performItemClick(null, 0, 0); // 玫瑰, 10 coins
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
		// The server's refusal is shown as a toast and the screen stays open; no coins are taken
		// and no gift message is kept.
		assertFalse(buy.isFinishing());
		assertEquals(0, store.coins(me));
		assertTrue(MessageInfoService.getInstance().getMsgAllByType(to, 11).isEmpty());
	}

	/** My received gifts, from the account tab: the guide once, pages of the list, the cached first page. */
	@Test
	public void receivedGiftsPagedCachedGuideOnce() throws Exception {
		int from = otherUser("送礼人");
		String email = newUser("收礼人");
		int me = ApiAs.userID(email);
		// Worked: 21 gifts need two pages, 20 rows on the first and 1 on the second.
		for (int i = 0; i < 21; i++) {
			ApiAs.call(from, "gift/giveGift", Arrays.asList("" + me, "1"));
		}
		MainUi2 main = startLoggedIn(email);
		main.findViewById(R.id.myGiftTitleLayout).performClick();
		UserGiftUi gifts = start(nextStarted());
		// The guide overlay shows on the first visit and hides on a tap; on the second visit below
		// it is not in the layout at all.
		View guide = gifts.findViewById(R.id.mygift_guideLayout);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		final PullToRefreshListView list = (PullToRefreshListView) gifts.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 20);
		assertEquals("我收到的礼物", text(gifts, R.id.showHead));
		// Each pull up asks for the next page; the third pull gets nothing, so the end-of-list
		// toast shows and the count stays 21.
		Gestures.pullUp(list);
		waitUntil(() -> rows(list) == 21);
		Gestures.pullUp(list);
		waitUntil(() -> "已经到底了~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, rows(list));

		// A chocolate comes; opened again, the cached page shows while the server has not answered.
		ApiAs.call(from, "gift/giveGift", Arrays.asList("" + me, "2"));
		// A new gift of id 2 is on the server before the screen is opened again.
		main.findViewById(R.id.myGiftTitleLayout).performClick();
		final Intent again = nextStarted();
		final UserGiftUi[] second = new UserGiftUi[1];
		// While the server is held back, the 20 rows seen inside can only come from the first page
		// cached on the first visit, with the rose still on top.
		ApiAs.whileServerWaits(() -> {
			second[0] = start(again);
			waitUntil(() -> rows(second[0].findViewById(R.id.listView)) == 20);
			assertEquals("玫瑰", giftName(second[0], 0));
		});
		assertNull(second[0].findViewById(R.id.mygift_guideLayout)); // the guide is not shown again
		// Once the server answers, the new chocolate becomes the top row.
		waitUntil(() -> giftName(second[0], 0).equals("巧克力"));
	}

	/** My coins: the balance, the goods, and a package's order, made on the server but never paid. */
	@Test
	public void buyCoinsMakesAnOrder() throws Exception {
		MainUi2 main = startLoggedIn(newUser("买家"));
		main.findViewById(R.id.mycyTitle).performClick();
		TicketUi ticket = start(nextStarted());
		// A new user's balance reads 1000 on the coins screen.
		assertEquals("1000", text(ticket, R.id.currenCy));
		LinearLayout goods = (LinearLayout) ticket.findViewById(R.id.cyMeal);
		// The three packages are loaded asynchronously, so the test waits for them.
		waitUntil(() -> goods.getChildCount() == 3);
		assertEquals("100金币", text(goods.getChildAt(0), R.id.buy));
		assertEquals("10元", text(goods.getChildAt(0), R.id.des));
		assertEquals("多送100金币", text(goods.getChildAt(1), R.id.favorable));
		// By the time the chooser of four payment ways is shown, one order exists on the server
		// for this user.
		goods.getChildAt(1).performClick();
		AlertDialog ways = payChooser();
		assertEquals(4, ways.getListView().getCount());
		assertEquals(1, ApiAs.orders(myID()));
		ticket.findViewById(R.id.bill).performClick();
		assertEquals(AccountDillUi.class.getName(), nextStarted().getComponent().getClassName());
		// No payment went through, so the balance is unchanged.
		assertEquals(1000, store.coins(myID()));
	}

	/** Alipay, with its client found: PartnerConfig has no partner, so checkInfo stops before any payment. */
	@Test
	public void alipayStopsAtPartnerCheck() throws Exception {
		MainUi2 main = startLoggedIn(newUser("支付宝"));
		TicketUi ticket = start(new Intent(main, TicketUi.class));
		LinearLayout goods = (LinearLayout) ticket.findViewById(R.id.cyMeal);
		waitUntil(() -> goods.getChildCount() == 3);
		goods.getChildAt(0).performClick();
		AlertDialog ways = payChooser();
		// MobileSecurePayHelper now reports its client as installed, so the Alipay item gets past
		// the install check; the finally block resets this so later tests see the default.
		MobileSecurePayHelper.setInstalledForTest(true);
		// The toast count is taken before the click, so any toast from the Alipay path would show
		// as a difference.
		int toasts = ShadowToast.shownToastCount();
		try {
			shadowOf(ways).clickOnItem(0);
			waitUntil(() -> !ways.isShowing());
			// Idling the main looper runs the posted work, so any result dialog or toast would
			// already be visible to the asserts.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// no payment was asked of the client: it would have answered with a result dialog
			assertSame(ways, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(toasts, ShadowToast.shownToastCount());
			assertEquals(1000, store.coins(myID()));
		} finally {
			MobileSecurePayHelper.setInstalledForTest(false);
		}
	}

	/** A phone card pays through the billing stand-in, which refuses; its result code is told. */
	@Test
	public void payCardRefusedByBilling() throws Exception {
		MainUi2 main = startLoggedIn(newUser("充值卡"));
		TicketUi ticket = start(new Intent(main, TicketUi.class));
		LinearLayout goods = (LinearLayout) ticket.findViewById(R.id.cyMeal);
		waitUntil(() -> goods.getChildCount() == 3);
		goods.getChildAt(0).performClick();
		// Item 1 of the chooser opens PayCardUi for the first carrier.
		shadowOf(payChooser()).clickOnItem(1); // 神州行充值卡
		PayCardUi card = start(nextStarted());
		// Package 0 is 100 coins for 10 yuan.
		assertEquals("100金币/10元", text(card, R.id.coinPriceText));
		card.findViewById(R.id.selectPriceText).performClick();
		// The first face value offered is 10 yuan, and choosing it fills the price field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("10元", text(card, R.id.selectPriceText));
		((TextView) card.findViewById(R.id.cardNumEditText)).setText(digits(17));
		((TextView) card.findViewById(R.id.cardPwdEditText)).setText(digits(18));
		// Lengths 17 and 18 meet channel 1's rules (see payCardRules), so the submit reaches
		// billing, whose refusal text appears in a dialog.
		card.findViewById(R.id.submitBtn).performClick();
		waitUntil(() -> "该订单支付已失败，不能重复提交".equals(dialogMessage()));
		assertEquals(1000, store.coins(myID()));
	}

	/** The card rules by carrier: a face value first (of those not below the price), then the serial and PIN lengths. */
	@Test
	public void payCardRules() throws Exception {
		// Each carrier row holds a channel, the serial length, the PIN length and the face values
		// offered for a price of 50.
		MainUi2 main = startLoggedIn(newUser("卡规则"));
		// channel, serial and PIN lengths, face values for a price of 50
		Object[][] carriers = { { 1, 17, 18, "[50元, 100元, 200元, 300元, 500元]" },
				{ 2, 15, 19, "[50元, 100元, 200元, 300元, 500元]" }, { 3, 19, 18, "[50元, 100元, 200元]" } };
		for (Object[] c : carriers) {
			// The card screen is opened directly for the channel with a 50-yuan price and a
			// billing URL under base().
			PayCardFragment.startParCardActivity(main, (Integer) c[0], "600金币/50元", "50.0", "", "nope", "", "", base() + "/mbm/vip/card");
			PayCardUi card = start(nextStarted());
			// Submitting without a face value gives the select-value toast, so this check comes
			// before the length checks.
			card.findViewById(R.id.submitBtn).performClick();
			assertEquals("请先选择充值卡面额", ShadowToast.getTextOfLatestToast());
			card.findViewById(R.id.selectPriceText).performClick();
			AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
			String[] shown = new String[values.getListView().getCount()];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = values.getListView().getItemAtPosition(i).toString();
			}
			// Values below the price are left out; worked: channel 3 offers only 50, 100 and 200.
			assertEquals(c[3], Arrays.toString(shown));
			shadowOf(values).clickOnItem(0);
			TextView serial = (TextView) card.findViewById(R.id.cardNumEditText);
			TextView pin = (TextView) card.findViewById(R.id.cardPwdEditText);
			// Worked for channel 2: a 14-digit serial with a 19-digit PIN is refused, and so is a
			// 15-digit serial with a 20-digit PIN.
			serial.setText(digits((Integer) c[1] - 1));
			pin.setText(digits((Integer) c[2]));
			card.findViewById(R.id.submitBtn).performClick();
			assertEquals("请输入正确的序列号和密码", ShadowToast.getTextOfLatestToast());
			serial.setText(digits((Integer) c[1]));
			pin.setText(digits((Integer) c[2] + 1));
			card.findViewById(R.id.submitBtn).performClick();
			assertEquals("请输入正确的序列号和密码", ShadowToast.getTextOfLatestToast());
			pin.setText(digits((Integer) c[2]));
			// Only both exact lengths reach billing, which rejects the unknown order with its
			// verification error in a dialog.
			card.findViewById(R.id.submitBtn).performClick();
			// the right lengths go to billing, which knows no such order
			waitUntil(() -> "MD5验证失败或订单参数有误".equals(dialogMessage()));
		}
	}

	/** The bill, income and spending tabs with their totals; pages, and the cached first page. */
	@Test
	public void billTabsPagedAndCached() throws Exception {
		int other = otherUser("朋友");
		String email = newUser("记账");
		int me = ApiAs.userID(email);
		// Worked: 12 gifts give 12 income rows, 10 on the first page and 2 on the second.
		for (int i = 0; i < 12; i++) {
			ApiAs.call(other, "gift/giveGift", Arrays.asList("" + me, "1")); // income: glamour +10 each
		}
		// Worked: two gifts of id 2 at 50 each make spending 100.
		spend(me, other, 2, 2); // spending: 2 × 50
		MainUi2 main = startLoggedIn(email);
		TicketUi ticket = start(new Intent(main, TicketUi.class));
		ticket.findViewById(R.id.bill).performClick();
		AccountDillUi bill = start(nextStarted());
		// billPage picks the income page ("Y") and the spending page ("N") by the type argument of
		// each fragment.
		final AccountDillFragmentPager income = billPage(bill, "Y"), spending = billPage(bill, "N");
		final PullToRefreshListView incomes = (PullToRefreshListView) income.getView().findViewById(R.id.list);
		waitUntil(() -> rows(incomes) == 10);
		// Worked: 12 gifts × 10 glamour = 120 in the first two totals; the third total reads 100.
		assertEquals("120", text(income.getView(), R.id.oneValue));
		assertEquals("120", text(income.getView(), R.id.twoValue));
		assertEquals("100", text(income.getView(), R.id.threeValue));
		// The first pull up loads the last 2 rows; the next pull finds none and shows the
		// end-of-list toast.
		Gestures.pullUp(incomes);
		waitUntil(() -> rows(incomes) == 12);
		Gestures.pullUp(incomes);
		waitUntil(() -> "已经到底了~".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> rows(spending.getView().findViewById(R.id.list)) == 2);
		assertEquals("100", text(spending.getView(), R.id.oneValue));

		// One more spending; opened again, the cached page shows while the server has not answered.
		spend(me, other, 1);
		ticket.findViewById(R.id.bill).performClick();
		final Intent again = nextStarted();
		final AccountDillUi[] second = new AccountDillUi[1];
		// With the server held back, the spending tab shows its cached page: 2 rows, total 100.
		ApiAs.whileServerWaits(() -> {
			second[0] = start(again);
			waitUntil(() -> rows(billPage(second[0], "N").getView().findViewById(R.id.list)) == 2);
			assertEquals("100", text(billPage(second[0], "N").getView(), R.id.oneValue));
		});
		// Once the server answers: 3 rows and 100 + 10 = 110.
		waitUntil(() -> rows(billPage(second[0], "N").getView().findViewById(R.id.list)) == 3);
		assertEquals("110", text(billPage(second[0], "N").getView(), R.id.oneValue));
	}

	/** The charm store page opens on the share host with the login, and the page knows the user. */
	@Test
	public void charmStorePage() throws Exception {
		MainUi2 main = startLoggedIn(newUser("魅力"));
		main.findViewById(R.id.charmStore).performClick();
		Activity web = start(nextStarted());
		// The web view's last loaded URL is fetched again outside the app to check that the page
		// knows the logged-in user.
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(base() + "/user/mobileUserLogin.do?email="));
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter makes Scanner return the whole stream as one token.
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// The page shows glamour 0 and 1000 coins for the new user.
			assertTrue(page, page.contains("魅力：魅力值 0，金币 1000。"));
		}
	}

	// ---- helpers ----

	private static String base() {
		// The share server's host and port, used to build the card billing URL and to check the
		// charm store URL.
		return com.elnera.alarm.http.Url.SHARE_HOST + ":" + com.elnera.alarm.http.Url.PORT;
	}

	private static AlertDialog payChooser() {
		// The chooser appears asynchronously; waiting for an alert dialog with a list view skips
		// any earlier dialog without one.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String digits(int n) {
		// The first n characters of a fixed 22-digit run; n above 22 throws, and the callers ask
		// for at most 20.
		return "1234567890123456789012".substring(0, n);
	}

	private static String giftName(Activity a, int row) {
		// The gift name is the text after "一个" in the row's giftName view; without that marker,
		// indexOf gives -1 and the substring starts at index 1.
		String s = text(row(a.findViewById(R.id.listView), row), R.id.giftName);
		return s.substring(s.indexOf("一个") + 2);
	}

	private static AccountDillFragmentPager billPage(FragmentActivity a, String type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Only fragments whose view exists count, so a pager page that has not been built yet
			// is skipped; each AccountDillFragmentPager's arguments are read for their type.
			if (f instanceof AccountDillFragmentPager && type.equals(f.getArguments().getString("type")) && f.getView() != null) {
				return (AccountDillFragmentPager) f;
			}
		}
		// The test fails when no page of that type has a view.
		throw new AssertionError("no bill page " + type);
	}
}
