/*
 * Checks the view behaviour the screens rely on (pull to refresh, load more, the waterfall layout,
 * the wheel) and two adapters, hosted in a bare Activity created fresh before each test. show()
 * gives a view fixed pixel bounds, and drag() and send() feed it synthetic touch streams.
 * Listeners append strings to the shared calls list, so each test asserts the order and count of
 * callbacks by comparing that list, clearing it between phases.
 */
package com.elnera.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.model.Province;
import com.elnera.alarm.model.RankUser;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.adapter.FaceAdapter;
import com.elnera.alarm.ui.adapter.RankingUserAdapter;
import com.elnera.alarm.ui.flowview.PLA_AbsListView;
import com.elnera.alarm.ui.flowview.PLA_AdapterView;
import com.elnera.alarm.ui.flowview.XListView;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.ui.view.cityselectview.ArrayWheelAdapter;
import com.elnera.alarm.ui.view.cityselectview.OnWheelChangedListener;
import com.elnera.alarm.ui.view.cityselectview.OnWheelScrollListener;
import com.elnera.alarm.ui.view.cityselectview.WheelView;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshBase;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the screens rest on in the views (pull, load more, the waterfall, the wheel) and in two adapters. */
public class ViewRulesTest extends AppTest {

	/**
	 * Host for every view under test, replaced by host() before each test, so no view outlives its
	 * test.
	 */
	private Activity activity;
	/** the listeners' calls, in order */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void host() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Measuring with EXACTLY specs and laying out at once fixes the view's size and child
	 * positions, so tests can read them without waiting for a layout pass.
	 */
	private <V extends View> V show(V view, int width, int height) {
		activity.setContentView(view, new FrameLayout.LayoutParams(width, height));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	/** a slow drag (held still before letting go, so no fling) or, with fromY == toY, a tap */
	private static void drag(View view, float x, float fromY, float toY) {
		// A drag is 20 moves 40 ms apart, then a 300 ms hold at the target before the up, so the
		// last velocity is near zero. For example, 300 to 100 moves 10 px a step. With equal ends
		// there are no moves and the up comes 400 ms after the down.
		long t = SystemClock.uptimeMillis();
		send(view, t, t, MotionEvent.ACTION_DOWN, x, fromY);
		int steps = fromY == toY ? 0 : 20;
		for (int i = 1; i <= steps; i++) {
			send(view, t, t + i * 40, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / steps);
		}
		if (steps > 0) {
			send(view, t, t + steps * 40 + 300, MotionEvent.ACTION_MOVE, x, toY);
		}
		send(view, t, t + steps * 40 + 400, MotionEvent.ACTION_UP, x, toY);
	}

	private static void send(View view, long down, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(e);
		// Each event is recycled right after dispatch, so views must not keep it.
		e.recycle();
	}

	@Test
	public void pullToRefreshCallsOnlyWhatItsModeAllows() {
		PullToRefreshListView pull = new PullToRefreshListView(activity, null);
		pull.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("down");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("up");
			}
		});
		show(pull, 320, 600);
		// the screens add their own footer only while this one is the single footer
		assertEquals(1, pull.getRefreshableView().getFooterViewsCount());

		// In the default mode, a pull up and a 50 px pull down both call nothing, while a 350 px
		// pull down calls once; the repeat is ignored until onRefreshComplete.
		drag(pull, 100, 300, 100);
		drag(pull, 100, 100, 150);
		assertEquals("a pull up, or a pull shorter than the label, refreshes nothing", 0, calls.size());
		drag(pull, 100, 100, 450);
		drag(pull, 100, 100, 450);
		assertEquals("once until onRefreshComplete", Arrays.asList("down"), calls);
		pull.onRefreshComplete();

		// In BOTH mode a three-row list is already at its end, so pulling up calls the up
		// listener.
		pull.setMode(PullToRefreshBase.Mode.BOTH);
		drag(pull, 100, 450, 100);
		assertEquals(Arrays.asList("down", "up"), calls);
		pull.onRefreshComplete();

		// DISABLED ignores drags in either direction, but setRefreshing(true) still calls the down
		// listener.
		pull.setMode(PullToRefreshBase.Mode.DISABLED);
		drag(pull, 100, 100, 450);
		drag(pull, 100, 450, 100);
		assertEquals(2, calls.size());
		pull.setRefreshing(true);
		assertEquals(Arrays.asList("down", "up", "down"), calls);
	}

	@Test
	public void myListViewRefreshesFromItsTopUntilComplete() {
		final MyListView list = new MyListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("m1", "m2", "m3")));
		list.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh " + list.isTopRefreshing());
			}
		});
		show(list, 320, 600);
		// the pull-down header is row 0: the chat's long press takes position - 1
		assertEquals("m1", list.getItemAtPosition(1));

		// The header takes row 0, so m1 sits at position 1. A 50 px pull does nothing; 350 px
		// refreshes once and the repeat is ignored. isTopRefreshing is already true inside the
		// callback.
		drag(list, 100, 100, 150);
		assertTrue(calls.isEmpty());
		drag(list, 100, 100, 450);
		drag(list, 100, 100, 450);
		assertEquals(Arrays.asList("refresh true"), calls);
		list.onRefreshComplete();
		assertFalse(list.isTopRefreshing());

		// With top refresh off, the same long pull calls nothing.
		list.setTopRefreshAble(false);
		drag(list, 100, 100, 450);
		assertEquals(1, calls.size());
	}

	@Test
	public void waterfallFillsTheShorterColumnAndCountsRowsWithItsHeader() {
		// Thirty items cycle through heights 100, 140 and 60 so the two columns grow unevenly.
		final int[] heights = { 100, 140, 60 };
		final View[] items = new View[30];
		for (int i = 0; i < items.length; i++) {
			items[i] = new View(activity);
			items[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heights[i % 3]));
		}
		// Index 0 holds the first visible row, index 1 the visible count, and index 2 the last
		// scroll state.
		final int[] scroll = new int[3];
		XListView list = new XListView(activity, null);
		list.setPullLoadEnable(true);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public Object getItem(int position) {
				return "item" + position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The same View objects are returned every time, so their positions can be read
				// after layout.
				return items[position];
			}
		});
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("more");
			}
		});
		list.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				calls.add(position + " " + parent.getAdapter().getItem(position));
			}
		});
		list.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
				scroll[2] = scrollState;
			}

			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				scroll[0] = firstVisibleItem;
				scroll[1] = visibleItemCount;
			}
		});
		show(list, 320, 480);

		// 32 is the 30 items plus a header row and a load-more footer row.
		assertEquals(32, list.getAdapter().getCount());
		// Each item goes to the shorter column, ties going left, each column 320 / 2 = 160 wide.
		// Item 2 (60) goes left at 100 because 100 < 140. Item 3 goes right at 140 because 140 <
		// 160. Item 6 ties at 300 and goes left.
		int[][] placed = { { 0, 0 }, { 160, 0 }, { 0, 100 }, { 160, 140 }, { 0, 160 }, { 160, 240 }, { 0, 300 } };
		for (int i = 0; i < placed.length; i++) {
			assertEquals("item" + i, placed[i][0], items[i].getLeft());
			assertEquals("item" + i, placed[i][1], items[i].getTop());
			assertEquals(160, items[i].getWidth());
		}
		// A tap at x 200, y 200 lands in the right column inside item 3 (140 to 240). It reports
		// position 4 because the header is row 0, and the list's adapter maps 4 back to item3.
		drag(list, 200, 200, 200);
		assertEquals("tapping item 3 reports row 4", Arrays.asList("4 item3"), calls);
		calls.clear();

		// Two pulls from the top refresh only once; after stopRefresh the header collapses, so
		// item 0 is back at top 0.
		drag(list, 100, 50, 400);
		drag(list, 100, 50, 400);
		assertEquals(Arrays.asList("refresh"), calls);
		list.stopRefresh();
		assertEquals(0, items[0].getTop());

		// scrolled to the end: load more once until stopLoadMore, the footer row counted as visible
		drag(list, 100, 450, 20);
		// Four long upward drags reach the end. Load more fires once. First visible plus visible
		// count equals 32, so the footer row counts as visible, and scrolling ends idle.
		drag(list, 100, 450, 20);
		drag(list, 100, 450, 20);
		drag(list, 100, 450, 20);
		assertEquals(Arrays.asList("refresh", "more"), calls);
		assertEquals(32, scroll[0] + scroll[1]);
		assertEquals(PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE, scroll[2]);
		list.stopLoadMore();
		// After stopLoadMore another drag at the end loads again; once pull load is disabled,
		// nothing is called.
		drag(list, 100, 450, 300);
		assertEquals(Arrays.asList("refresh", "more", "more"), calls);
		list.stopLoadMore();
		list.setPullLoadEnable(false);
		drag(list, 100, 450, 300);
		assertEquals(3, calls.size());
	}

	@Test
	public void wheelReportsEachItemItPassesAndStopsAtItsEnds() {
		List<Province> provinces = new ArrayList<Province>();
		for (int i = 0; i < 8; i++) {
			Province p = new Province();
			p.id = 100 + i;
			p.name = "省" + i;
			provinces.add(p);
		}
		WheelView wheel = new WheelView(activity, null);
		wheel.setAdapter(new ArrayWheelAdapter<Province>(provinces, 1));
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				calls.add(oldValue + ">" + newValue);
			}
		});
		wheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView w) {
				calls.add("start");
			}

			@Override
			public void onScrollingFinished(WheelView w) {
				calls.add("end");
			}
		});
		activity.setContentView(wheel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		float item = wheel.getHeight() / 5f;

		// A programmatic jump reports one change, 0 to 3, and no scrolling start or end.
		wheel.setCurrentItem(3);
		assertEquals(Arrays.asList("0>3"), calls);
		calls.clear();

		// up by two items and a third: 3 -> 4 -> 5, settling on 5
		drag(wheel, 50, 400, 400 - 2.3f * item);
		// Dragging up 2.3 items reports each item passed, 3 to 4 then 4 to 5, between start and
		// end, and settles on 5 rather than going on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("start", "3>4", "4>5", "end"), calls);
		calls.clear();

		// down by far more than there is: stops at the first item
		drag(wheel, 50, 100, 100 + 9 * item);
		// Dragging down nine items from 5 reports each step to 0 and stops there, because the
		// wheel clamps at its first item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("start", "5>4", "4>3", "3>2", "2>1", "1>0", "end"), calls);
	}

	@Test
	public void adaptersActOnTheirOwnRows() {
		// the ranking leaves the top three to its header: its first row is the fourth user
		List<RankUser> ranking = new ArrayList<RankUser>();
		// Ranks are 999 down to 995 and ids 501 to 505. With the top three left to the header,
		// five users give 2 rows, and row 0 is the fourth user: rank 996, id 504.
		for (int i = 1; i <= 5; i++) {
			RankUser u = new RankUser();
			u.setUserID(500 + i);
			u.setUname("第" + i);
			u.rank = 1000 - i;
			ranking.add(u);
		}
		RankingUserAdapter rankingAdapter = new RankingUserAdapter(activity, ranking);
		rankingAdapter.setValueStr("魅力值");
		assertEquals(2, rankingAdapter.getCount());
		assertEquals(ranking.get(3), rankingAdapter.getItem(0));
		View row = rankingAdapter.getView(0, null, new FrameLayout(activity));
		assertEquals("4", ((TextView) row.findViewById(R.id.rankNum)).getText().toString());
		assertEquals("第4", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("魅力值996", ((TextView) row.findViewById(R.id.value)).getText().toString());
		row.performClick();
		// peek leaves the intent queued, so the following get reads the same intent and checks
		// that the click passes the row's user id.
		assertEquals(HomePageUi.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(504, shadowOf(activity).getNextStartedActivity().getIntExtra("userID", 0));

		// faces page by page: page 2 of 45 faces at 20 a page holds faces 41..45
		List<Map> faces = new ArrayList<Map>();
		// Even numbers get one drawable and odd numbers the other, so face 44 must show the even
		// one.
		ArrayList<Integer> resIDs = new ArrayList<Integer>();
		for (int n = 1; n <= 45; n++) {
			Map<String, Integer> face = new HashMap<String, Integer>();
			face.put("name", n);
			faces.add(face);
			resIDs.add(n % 2 == 0 ? R.drawable.mbm_default_head_img : R.drawable.mbm_default_photo);
		}
		// Page 2 at 20 faces a page covers faces 41 to 45, so the count is 5 and item 3 is face
		// 44; page 1 is full, with 20.
		FaceAdapter faceAdapter = new FaceAdapter(activity, faces, 2, resIDs, 20, 0, 40);
		assertEquals(5, faceAdapter.getCount());
		assertEquals(44, ((Map) faceAdapter.getItem(3)).get("name"));
		ImageView face = (ImageView) faceAdapter.getView(3, null, new FrameLayout(activity));
		assertEquals(R.drawable.mbm_default_head_img, shadowOf(face.getDrawable()).getCreatedFromResId());
		assertEquals(20, new FaceAdapter(activity, faces, 1, resIDs, 20, 0, 40).getCount());
	}
}
