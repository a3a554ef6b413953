package com.elnera.alarm.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elnera.alarm.AppTest;
import com.elnera.alarm.R;
import com.elnera.alarm.crop.CropImageActivity;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.socket.MessageMinaServer;
import com.elnera.alarm.socket.MessageServer;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.ShowPicTagUi;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.ui.fragment.AlarmListFragment;
import com.elnera.alarm.ui.fragment.CharmRankingFragment;
import com.elnera.alarm.ui.fragment.RankingFragment;
import com.elnera.alarm.ui.fragment.ShowBeautyPicFragment;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.standin.AsUser;
import com.elnera.standin.SocialPeek;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The selfie feed, shows by tag and the rankings, on MainUi2's first two tabs. */
public class FeedJobsTest extends AppTest {

	/** The feed loads page 1 from the server, loads more to the end, pulls to refresh and opens a show. */
	@Test
	public void selfieFeedPagesRefreshesAndOpensAShow() throws Exception {
		String bob = newUser("bob");
		for (int i = 1; i <= 11; i++) {
			AsUser.publish(bob, "feed " + i, 1, null);
		}
		MainUi2 main = startLoggedIn(newUser("amy"));
		final XListView list = feed(main);
		waitUntil(() -> texts(list).size() > 0);
		List<String> page1 = texts(list);
		assertEquals(10, page1.size());
		assertEquals("feed 11", page1.get(0));
		assertEquals("feed 2", page1.get(9));

		// load more: page 2 follows page 1, until an empty page says it is the end
		footer(list).performClick();
		waitUntil(() -> texts(list).size() > 10);
		assertEquals("feed 1", texts(list).get(10));
		while (!"已经到底了~".equals(ShadowToast.getTextOfLatestToast())) {
			int size = texts(list).size();
			footer(list).performClick();
			waitUntil(() -> texts(list).size() > size || "已经到底了~".equals(ShadowToast.getTextOfLatestToast()));
		}

		// pull to refresh: page 1 again, with what was published since
		AsUser.publish(bob, "feed 12", 1, null);
		drag(list, 5, 400);
		waitUntil(() -> "feed 12".equals(texts(list).get(0)));
		assertEquals(10, texts(list).size());

		list.performItemClick(list, 1, 0);
		Intent open = nextStarted();
		assertEquals(LimitShowBrowserUi.class.getName(), open.getComponent().getClassName());
		assertEquals("feed 12", ((LimitShowInfo) open.getParcelableExtra("limitShowInfo")).getContent());
		assertEquals(Constant.DETAILS_TYPE_SELFIE, open.getIntExtra("type", -1));
	}

	/** With no shows, the feed's button opens the publish chooser; a selfie someone publishes comes to the ticker; a tap opens it. */
	@Test
	public void tickerShowsANewSelfieAndOpensIt() throws Exception {
		AsUser.deleteAllShows();
		MainUi2 main = startLoggedIn(newUser("amy"));
		final View feed = fragment(main, AlarmListFragment.class).getView();
		waitUntil(() -> feed.findViewById(R.id.btn) != null);
		feed.findViewById(R.id.btn).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takePhoto).isShown());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uploadPhoto).performClick();
		shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent()); // the feed crops the picked photo
		assertEquals(CropImageActivity.class.getName(), nextStarted().getComponent().getClassName());
		// the system runs the chat service the login started
		ServiceController<MessageServer> chat = Robolectric.buildService(MessageServer.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		try {
			// the server broadcasts to logged-in users only: wait for its login, not just the socket
			waitUntil(() -> MessageMinaServer.getInstance(main).isConnected()
					&& SocialPeek.online(AlarmApplication.getInstance().getLoginUser().getUserID()));
			String cat = newUser("cat");
			String key = AsUser.publish(cat, "new one", 1, null);
			final View ticker = fragment(main, AlarmListFragment.class).getView().findViewById(R.id.dynamicMessageLayout);
			final TextSwitcher text = (TextSwitcher) ticker.findViewById(R.id.dynamicMessageText);
			waitUntil(() -> ticker.getVisibility() == View.VISIBLE
					&& "cat发布了新的晒美图".equals(((TextView) text.getCurrentView()).getText().toString()));
			ticker.performClick();
			Intent open = nextStarted();
			assertEquals(LimitShowBrowserUi.class.getName(), open.getComponent().getClassName());
			assertEquals(key, open.getStringExtra("key"));
			assertEquals(Constant.DETAILS_TYPE_SELFIE, open.getIntExtra("type", -1));
			assertEquals(AsUser.id(cat), open.getIntExtra("userID", 0));
		} finally {
			chat.destroy();
		}
	}

	/** The feed's page 1 is cached per user: shown at once, fetched again only when older than an hour. */
	@Test
	public void feedCacheIsShownAndFetchedAgainAfterAnHour() throws Exception {
		String bob = newUser("bob");
		AsUser.publish(bob, "cached 1", 1, null);
		String amy = newUser("amy");
		MainUi2 main = startLoggedIn(amy);
		final XListView first = feed(main);
		waitUntil(() -> texts(first).size() > 0);
		assertEquals("cached 1", texts(first).get(0));
		final File cache = new File(FileUtil.getImageCachePath(), AsUser.id(amy) + "selfie");
		waitUntil(() -> cache.length() > 0);
		AsUser.publish(bob, "cached 2", 1, null);

		// within the hour: the cached page, no new request
		final XListView second = feed(start(main.getIntent()));
		waitUntil(() -> texts(second).size() > 0);
		assertEquals("cached 1", texts(second).get(0));
		assertEquals("下拉刷新", header(second).getText().toString());

		// an hour on: the cached page, refreshing, then the server's page
		AlarmApplication.getInstance().getSettings().edit()
				.putLong(AsUser.id(amy) + "selfietime", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
		final XListView third = feed(start(main.getIntent()));
		waitUntil(() -> texts(third).size() > 0);
		assertEquals("正在刷新...", header(third).getText().toString());
		waitUntil(() -> "cached 2".equals(texts(third).get(0)));
	}

	/** A tag's shows from the tag list; like (44: already), follow and unfollow, chat, comment, avatar. */
	@Test
	public void showsByTagLikeFollowChatCommentAndHomePage() throws Exception {
		String bob = newUser("bob");
		String key = AsUser.publish(bob, "bob #性感#", 1, null);
		String amy = newUser("amy");
		AsUser.publish(amy, "amy #性感#", 1, null);
		MainUi2 main = startLoggedIn(amy);
		final ListView tags = list(fragment(main, ShowBeautyPicFragment.class).getView());
		waitUntil(() -> thumbs(tags, "#性感") != null && thumbs(tags, "#性感").getChildCount() >= 2);
		thumbs(tags, "#性感").getChildAt(1).performClick();
		Intent intent = nextStarted();
		assertEquals(ShowPicTagUi.class.getName(), intent.getComponent().getClassName());
		assertEquals("性感", intent.getStringExtra("title"));
		final ListView shows = list(start(intent).findViewById(android.R.id.content));
		click(shown(shows, "bob #性感#"), R.id.support);
		waitUntil(() -> text(R.string.praise_success_title).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", label(shows, "bob #性感#", R.id.support));

		int bobID = AsUser.id(bob);
		click(shown(shows, "bob #性感#"), R.id.attention);
		waitUntil(() -> "已关注".equals(label(shows, "bob #性感#", R.id.attention)));
		assertTrue(AsUser.call(amy, "user/getUser/" + bobID + "/SCREECH").contains("\"concernState\":1"));
		click(shown(shows, "bob #性感#"), R.id.attention);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		waitUntil(() -> "关注".equals(label(shows, "bob #性感#", R.id.attention)));
		assertTrue(AsUser.call(amy, "user/getUser/" + bobID + "/SCREECH").contains("\"concernState\":0"));
		// followed meanwhile elsewhere: the server's 84 shows the row as followed
		AsUser.call(amy, "user/addfriend/" + bobID + "/SCREECH");
		click(shown(shows, "bob #性感#"), R.id.attention);
		waitUntil(() -> "已关注".equals(label(shows, "bob #性感#", R.id.attention)));

		// the rows were drawn again: a second like is refused by the server
		click(shown(shows, "bob #性感#"), R.id.support);
		waitUntil(() -> text(R.string.already_praise_title).equals(ShadowToast.getTextOfLatestToast()));

		click(shown(shows, "amy #性感#"), R.id.attention);
		assertEquals(text(R.string.self_cannot_attention_self_hint_title), ShadowToast.getTextOfLatestToast());
		click(shown(shows, "amy #性感#"), R.id.chat);
		assertEquals(text(R.string.self_cannot_message_self_hint_title), ShadowToast.getTextOfLatestToast());

		click(shown(shows, "bob #性感#"), R.id.chat);
		intent = nextStarted();
		assertEquals(MessageUi.class.getName(), intent.getComponent().getClassName());
		assertEquals(bobID, intent.getIntExtra("keyID", 0));
		click(shown(shows, "bob #性感#"), R.id.comment);
		intent = nextStarted();
		assertEquals(LimitShowBrowserUi.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("comment", false));
		assertEquals(key, ((LimitShowInfo) intent.getParcelableExtra("limitShowInfo")).getKey());
		click(shown(shows, "bob #性感#"), R.id.headImage);
		intent = nextStarted();
		assertEquals(HomePageUi.class.getName(), intent.getComponent().getClassName());
		assertEquals(bobID, intent.getIntExtra("userID", 0));
	}

	/** A tag's page opened from the tag list pulls up its next page to the end; pulled down, it loads that tag's page 1 again (not another tag's). */
	@Test
	public void tagPageRefreshesItsOwnTag() throws Exception {
		String bob = newUser("bob");
		for (int i = 1; i <= 13; i++) {
			AsUser.publish(bob, "cute " + i + " #可爱#", 1, null);
		}
		AsUser.publish(bob, "fresh #清新#", 1, null);
		MainUi2 main = startLoggedIn(newUser("amy"));
		final ListView tags = list(fragment(main, ShowBeautyPicFragment.class).getView());
		waitUntil(() -> thumbs(tags, "#可爱") != null && thumbs(tags, "#可爱").getChildCount() > 0);
		thumbs(tags, "#可爱").getChildAt(0).performClick();
		final ListView shows = list(start(nextStarted()).findViewById(android.R.id.content));
		// the tag row's ten: cute 13 to cute 4
		assertTrue(describes(shows).contains("cute 4 #可爱#") && !describes(shows).contains("cute 3 #可爱#"));

		pullUp(shows);
		waitUntil(() -> describes(shows).contains("cute 1 #可爱#"));
		pullUp(shows);
		waitUntil(() -> "已经到底了~".equals(ShadowToast.getTextOfLatestToast()));

		AsUser.publish(bob, "cute 14 #可爱#", 1, null);
		while (shows.canScrollList(-1)) {
			shows.scrollListBy(-100);
		}
		drag((View) shows.getParent(), 5, 400);
		waitUntil(() -> describes(shows).contains("cute 14 #可爱#"));
		assertFalse(describes(shows).contains("fresh #清新#"));

		// the refresh clears the end: pulled up again, the next page loads
		ShadowToast.reset();
		pullUp(shows);
		waitUntil(() -> describes(shows).contains("cute 4 #可爱#") || ShadowToast.getTextOfLatestToast() != null);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(describes(shows).contains("cute 4 #可爱#"));
	}

	/** Each of the four ranking tabs shows the server's list for its type; the top three open their home pages. */
	@Test
	public void rankingsShowEachListAndTheTopThreeOpenHomePages() throws Exception {
		for (int i = 0; i < 3; i++) {
			newUser("r" + i);
		}
		String amy = newUser("amy");
		MainUi2 main = startLoggedIn(amy);
		String[] names = { "魅力值:", "土豪值:", "粉丝数:", "" };
		int[] types = { 3, 5, 4, 2 };
		for (int t = 0; t < 4; t++) {
			final View tab = ranking(main, types[t]).getView();
			waitUntil(() -> label(tab, R.id.rankNum1NameTextView).length() > 0);
			JSONArray users = JSON.parseObject(AsUser.call(amy, "video/rank/" + types[t] + "/SCREECH")).getJSONArray("users");
			int[] nameIDs = { R.id.rankNum1NameTextView, R.id.rankNum2NameTextView, R.id.rankNum3NameTextView };
			for (int k = 0; k < 3; k++) {
				assertEquals(users.getJSONObject(k).getString("uname"), label(tab, nameIDs[k]));
			}
			ListView rows = ((PullToRefreshListView) tab.findViewById(R.id.rankingListView)).getRefreshableView();
			View fourth = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
			assertEquals("4", label(fourth, R.id.rankNum));
			assertEquals(users.getJSONObject(3).getString("uname"), label(fourth, R.id.name));
			if (types[t] != 2) {
				assertEquals(names[t] + users.getJSONObject(0).getIntValue("rank"), label(tab, R.id.rankNum1ValueTextView));
				assertEquals(names[t] + users.getJSONObject(3).getIntValue("rank"), label(fourth, R.id.value));
			}
			if (t == 0) {
				int[] heads = { R.id.rankNum1HeadImageView, R.id.rankNum2HeadImageView, R.id.rankNum3HeadImageView };
				for (int k = 0; k < 3; k++) {
					tab.findViewById(heads[k]).performClick();
					Intent home = nextStarted();
					assertEquals(HomePageUi.class.getName(), home.getComponent().getClassName());
					assertEquals(users.getJSONObject(k).getIntValue("userID"), home.getIntExtra("userID", 0));
				}
			}
		}
	}

	/** A ranking list is cached: shown from the cache and not fetched within two hours, fetched again after. */
	@Test
	public void rankingCacheIsShownAndFetchedAgainAfterTwoHours() throws Exception {
		// a cached list is shown only with more than three users
		newUser("r1");
		newUser("r2");
		String donor = newUser("donor");
		final String star = "star" + System.nanoTime();
		int starID = AsUser.id(newUser(star));
		AsUser.call(donor, "gift/giveGift/" + starID + "/3/SCREECH");
		MainUi2 main = startLoggedIn(newUser("amy"));
		final View first = ranking(main, 3).getView();
		waitUntil(() -> "魅力值:300".equals(rankValue(first, star)));
		final SharedPreferences prefs = AlarmApplication.getInstance().getSettings();
		waitUntil(() -> prefs.getLong("RankUsertime3", 0) > 0);
		AsUser.call(donor, "gift/giveGift/" + starID + "/1/SCREECH");

		// within two hours: the cache, and no request (still the cache once a refresh of another tab,
		// asked for later, has landed)
		MainUi2 again = start(main.getIntent());
		final View second = ranking(again, 3).getView();
		waitUntil(() -> "魅力值:300".equals(rankValue(second, star)));
		final long fans = prefs.getLong("RankUsertime4", 0);
		drag(ranking(again, 4).getView().findViewById(R.id.rankingListView), 5, 400);
		waitUntil(() -> prefs.getLong("RankUsertime4", 0) != fans);
		assertEquals("魅力值:300", rankValue(second, star));

		// two hours on: fetched again
		prefs.edit().putLong("RankUsertime3", System.currentTimeMillis() - 121 * 60 * 1000L).commit();
		final View third = ranking(start(main.getIntent()), 3).getView();
		waitUntil(() -> "魅力值:310".equals(rankValue(third, star)));
	}

	// ---- helpers ----

	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		return find(activity.getSupportFragmentManager().getFragments(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (type.isInstance(f)) {
					return (T) f;
				}
				T inner = f == null ? null : find(f.getChildFragmentManager().getFragments(), type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static XListView feed(MainUi2 main) {
		return (XListView) fragment(main, AlarmListFragment.class).getView().findViewById(R.id.listView);
	}

	/** The shows' texts in the feed's rows (row 0 is the pull header, the last the load-more footer). */
	private static List<String> texts(XListView list) {
		ListAdapter rows = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 1; i < rows.getCount() - 1; i++) {
			texts.add(((TextView) rows.getView(i, null, list).findViewById(R.id.contentText)).getText().toString());
		}
		return texts;
	}

	private static View footer(XListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static TextView header(XListView list) {
		return (TextView) list.getAdapter().getView(0, null, list);
	}

	/** A finger drags the view from y to y2 and lets go. */
	static void drag(View view, float y, float y2) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, step = y2 > y ? 40 : -40;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + step, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y2, 0));
	}

	/** The list scrolled to its end and pulled up there: the "load more" gesture. */
	private static void pullUp(ListView list) {
		while (list.canScrollList(1)) {
			list.scrollListBy(100);
			waitUntil(() -> true);
		}
		drag((View) list.getParent(), 400, 5);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
	}

	private static CharmRankingFragment ranking(MainUi2 main, int type) {
		for (Fragment f : fragment(main, RankingFragment.class).getChildFragmentManager().getFragments()) {
			if (((CharmRankingFragment) f).currentType == type) {
				return (CharmRankingFragment) f;
			}
		}
		return null;
	}

	static String label(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The value shown beside that user's name in a ranking tab (top three or the rows), or null. */
	private static String rankValue(View tab, String uname) {
		int[][] top = { { R.id.rankNum1NameTextView, R.id.rankNum1ValueTextView },
				{ R.id.rankNum2NameTextView, R.id.rankNum2ValueTextView }, { R.id.rankNum3NameTextView, R.id.rankNum3ValueTextView } };
		for (int[] ids : top) {
			if (uname.equals(label(tab, ids[0]))) {
				return label(tab, ids[1]);
			}
		}
		ListView rows = ((PullToRefreshListView) tab.findViewById(R.id.rankingListView)).getRefreshableView();
		for (int p = rows.getHeaderViewsCount(); p < rows.getCount() - rows.getFooterViewsCount(); p++) {
			View row = rows.getAdapter().getView(p, null, rows);
			if (uname.equals(label(row, R.id.name))) {
				return label(row, R.id.value);
			}
		}
		return null;
	}

	/** The list inside a pull-to-refresh box (R.id.list) under the view. */
	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
	}

	/** The row on screen whose text (R.id.describe) is the given one; null (scrolling to it) when it is off screen. */
	private static View row(ListView list, String describe) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (describe.equals(describe(list.getChildAt(i)))) {
				return list.getChildAt(i);
			}
		}
		for (int p = 0; p < list.getCount(); p++) {
			if (describe.equals(describe(list.getAdapter().getView(p, null, list)))) {
				list.setSelection(p);
			}
		}
		return null;
	}

	/** The text of a view in that row, or null while the row is not on screen. */
	private static String label(ListView list, String describe, int id) {
		View row = row(list, describe);
		return row == null ? null : label(row, id);
	}

	/** The shows' texts in the list's rows, on screen or not. */
	private static List<String> describes(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int p = 0; p < list.getCount(); p++) {
			texts.add(describe(list.getAdapter().getView(p, null, list)));
		}
		return texts;
	}

	/** Waits for that row to be on screen and returns it. */
	private static View shown(final ListView list, final String describe) {
		waitUntil(() -> row(list, describe) != null);
		return row(list, describe);
	}

	private static String describe(View row) {
		TextView t = (TextView) row.findViewById(R.id.describe);
		return t == null ? null : t.getText().toString();
	}

	/** The thumbnails of the tag row with that name in the tag list, or null when it is not on screen. */
	private static ViewGroup thumbs(ListView tags, String name) {
		for (int i = 0; i < tags.getChildCount(); i++) {
			TextView t = (TextView) tags.getChildAt(i).findViewById(R.id.tag_name);
			if (t != null && name.equals(t.getText().toString())) {
				return (ViewGroup) tags.getChildAt(i).findViewById(R.id.recyclerview);
			}
		}
		return null;
	}
}
