package com.elnera.alarm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.PrivateBigImgUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.activity.UsersUi;
import com.elnera.alarm.ui.fragment.HomepageGiftFragment;
import com.elnera.alarm.ui.fragment.HomepageSelfieFragment;
import com.elnera.alarm.ui.fragment.PersonalInfoFragment;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;
import com.elnera.standin.SocialPeek;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A user's homepage, private photos, fans / follows / visitors. */
public class ProfileJobsTest extends SocialTest {

	/** Sharpness of the test photo (28 when sharp) below which it is blurred. */
	private static final double BLURRED = 12;

	/** 21: another user's page shows the server's header and three tabs; follow, chat, gift, custom and counts lead on. */
	@Test
	public void homepageOfAnotherUser() throws Exception {
		// The second user follows this one and sends one gift, and this user gets one show, so the
		// counts expected below are each 1.
		int other = otherUser("小红");
		int fan = otherUser("粉丝一");
		SocialPeek.follow(fan, other);
		SocialPeek.addShow(other);
		SocialPeek.addGift(fan, other, 1);
		Activity main = startLoggedIn(newUser("我"));
		HomePageUi hp = homePage(main, other);

		assertEquals("小红", text(hp, R.id.name));
		// The one follow from fan is the only follower, so the counter reads 1.
		assertEquals("粉丝 1", text(hp, R.id.fansCount));
		assertEquals(3, ((ViewPager) hp.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals("小红", text(infoHeader(hp), R.id.userNikename));
		for (Class<? extends Fragment> t : Arrays.asList(HomepageSelfieFragment.class, HomepageGiftFragment.class)) {
			GridView grid = (GridView) tab(hp, t).findViewById(R.id.gridView);
			// Each grid fills asynchronously; one show and one gift give one cell each.
			waitUntil(() -> grid.getAdapter().getCount() == 1);
		}

		hp.findViewById(R.id.attention).performClick();
		waitUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The wait on the toast comes first, so the server's follow table is read only after the
		// follow call has answered.
		assertTrue(SocialPeek.follows(myID(), other));

		hp.findViewById(R.id.messageTa).performClick();
		// The chat screen gets the other user's id under keyID.
		assertEquals(other, started(MessageUi.class).getIntExtra("keyID", 0));
		hp.findViewById(R.id.giveGiftBtn).performClick();
		started(BuyGiftUi.class);
		hp.findViewById(R.id.requestCustom).performClick();
		started(RequestCustomAlarmUi.class);
		hp.findViewById(R.id.fansCount).performClick();
		Intent fans = started(UsersUi.class);
		// The fans counter opens UsersUi with type 1, the same type fansListPagedWithFollow uses
		// for fans.
		assertEquals(1, fans.getIntExtra("type", 0));
		assertEquals(other, fans.getIntExtra("userId", 0));
	}

	/** The own page: no chat with oneself; the avatar is changed through the camera, crop and storage. */
	@Test
	public void ownHomepage() throws Exception {
		Activity main = startLoggedIn(newUser("我"));
		main.findViewById(R.id.headLayout).performClick();
		HomePageUi hp = start(started(HomePageUi.class));
		waitUntil(() -> hp.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		// On one's own page the follow, chat, gift and custom buttons sit in a hidden layout.
		assertEquals(View.GONE, hp.findViewById(R.id.bottomButtonLayout).getVisibility());

		hp.findViewById(R.id.messageTa).performClick();
		assertEquals("不能给自己发消息", ShadowToast.getTextOfLatestToast());
		// A null here means the refused chat started no screen.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		hp.findViewById(R.id.avatar).performClick();
		Photos.takeAndCrop(hp);
		// String.valueOf turns a still-null image into "null", so the wait polls instead of
		// throwing before the upload lands.
		waitUntil(() -> String.valueOf(AlarmApplication.getInstance().getLoginUser().getImg()).endsWith(".jpg"));
		String img = AlarmApplication.getInstance().getLoginUser().getImg();
		assertEquals(img, SocialPeek.img(myID()));
		assertTrue(SocialPeek.hasFile("/alarm/" + myID() + "/" + img));
	}

	/** A tab of a homepage: its list's header, where the tab shows its content. */
	private static View tab(HomePageUi hp, Class<? extends Fragment> tab) {
		for (Fragment f : hp.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				ListView list = (ListView) f.getView().findViewById(R.id.listView);
				// getView with a null convertView at position 1 hands back the list's view for
				// that position. Later waits on the same returned view, as at 206, rely on it
				// being the one the list keeps showing.
				return list.getAdapter().getView(1, null, list);
			}
		}
		throw new AssertionError("no tab " + tab);
	}

	private static View infoHeader(HomePageUi hp) {
		return tab(hp, PersonalInfoFragment.class);
	}

	/** 22: one's own private photo goes up through the camera, crop and storage, then UPLOAD_PRIVATE_PHOTO_URL. */
	@Test
	public void privatePhotoUpload() throws Exception {
		Activity main = startLoggedIn(newUser("我"));
		HomePageUi hp = homePage(main, myID());
		View info = infoHeader(hp);
		// Child 0 of the photo row is the add slot while no photo exists; clicking it opens the
		// image source dialog that takeAndCrop answers.
		assertEquals("私密照(0)", text(info, R.id.self_pic_count));
		((ViewGroup) info.findViewById(R.id.self_pic_layout)).getChildAt(0).performClick();
		Photos.takeAndCrop(hp);
		waitUntil(() -> "私密照(1)".equals(text(info, R.id.self_pic_count)));
		String img = SocialPeek.secretPhotos(myID()).get(0);
		assertTrue(SocialPeek.hasFile("/alarm/" + myID() + "/" + img));
		// The row now holds the uploaded photo plus the add slot.
		assertEquals(2, ((ViewGroup) info.findViewById(R.id.self_pic_layout)).getChildCount());
	}

	/** 22: another user's paid photo shows blurred, on the page and in PrivateBigImgUi, until unlocked with coins; 25 is too few coins. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void privatePhotoOfAnotherUnlocked() throws Exception {
		int other = otherUser("小红");
		SocialPeek.addSecretPhoto(other, "p1.jpg", Photos.jpeg());
		Activity main = startLoggedIn(newUser("我"));
		HomePageUi hp = homePage(main, other);
		ImageView small = (ImageView) ((ViewGroup) infoHeader(hp).findViewById(R.id.self_pic_layout)).getChildAt(0);
		// Positive sharpness means a bitmap with contrast has arrived. The checkerboard at full
		// size gives 7 jumps of 255 over 63 neighbour pairs, about 28, and a blurred copy stays
		// below 12.
		waitUntil(() -> Photos.sharpness(small) > 0);
		assertTrue(Photos.sharpness(small) < BLURRED);

		small.performClick();
		Activity big = start(started(PrivateBigImgUi.class));
		ImageView bigImg = (ImageView) big.findViewById(R.id.bigImg);
		waitUntil(() -> Photos.sharpness(bigImg) > 0);
		assertTrue(Photos.sharpness(bigImg) < BLURRED);
		SocialPeek.setCoins(myID(), 50);
		big.findViewById(R.id.unlockBtn).performClick();
		waitUntil(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
		// At 50 coins the unlock is refused. From 1000 the wait at 236 expects exactly 900, so one
		// unlock costing 100 passes, but a retry that charged twice would leave 800 and never
		// pass.
		SocialPeek.setCoins(myID(), 1000);
		// the server forgets the session: the unlock logs in again and is sent again for the same photo
		RestfulHelper.get(Url.getUri(Url.LOGOUT_USER));
		big.findViewById(R.id.unlockBtn).performClick();
		waitUntil(() -> store.coins(myID()) == 900 && big.findViewById(R.id.unlockBtn).getVisibility() != View.VISIBLE);
		ImageView sharp = (ImageView) big.findViewById(R.id.bigImg);
		waitUntil(() -> Photos.sharpness(sharp) > 0);
		// The threshold is 2 * 12 = 24, which the unblurred checkerboard (about 28) clears and a
		// blurred copy cannot.
		assertTrue(Photos.sharpness(sharp) > 2 * BLURRED);
	}

	private static UsersUi users(Activity from, int type, int userID) {
		return start(new Intent(from, UsersUi.class).putExtra("type", type).putExtra("userId", userID));
	}

	private static ListView list(UsersUi ui) {
		return ((PullToRefreshListView) ui.findViewById(R.id.collectListView)).getRefreshableView();
	}

	/** The row of the list's item i. */
	private static View row(UsersUi ui, int i) {
		// Header rows come first in the list, so item i is at position i plus the header count.
		return row(list(ui), i + list(ui).getHeaderViewsCount());
	}

	/** 23: a user's fans, page by page; follow and unfollow from the list, but not oneself. */
	@Test
	public void fansListPagedWithFollow() throws Exception {
		int star = otherUser("明星");
		int first = 0;
		for (int i = 0; i < 11; i++) {
			int fan = otherUser("粉丝" + i);
			// The first fan created is remembered because the test expects it in the top row.
			first = first == 0 ? fan : first;
			SocialPeek.follow(fan, star);
		}
		Activity main = startLoggedIn(newUser("我"));
		SocialPeek.follow(myID(), star);
		// One page holds 10 of the 12 followers: the 11 fans plus this user.
		UsersUi ui = users(main, 1, star);
		waitUntil(() -> items(list(ui)) == 10);

		row(ui, 0).findViewById(R.id.attentionBtn).performClick();
		waitUntil(() -> "已关注".equals(text(row(ui, 0), R.id.attentionBtn)));
		assertTrue(SocialPeek.follows(myID(), first));
		row(ui, 0).findViewById(R.id.attentionBtn).performClick();
		waitUntil(() -> "关注".equals(text(row(ui, 0), R.id.attentionBtn)));
		assertFalse(SocialPeek.follows(myID(), first));

		Gestures.pullUp((PullToRefreshListView) ui.findViewById(R.id.collectListView));
		waitUntil(() -> items(list(ui)) == 12);
		// Item 11 is this user's own row, the last follower, so following is refused.
		row(ui, 11).findViewById(R.id.attentionBtn).performClick();
		waitUntil(() -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
		Gestures.pullUp((PullToRefreshListView) ui.findViewById(R.id.collectListView));
		waitUntil(() -> "已经到底了".equals(ShadowToast.getTextOfLatestToast()));
		// The second pull finds no more pages, and the count stays at 12.
		assertEquals(12, items(list(ui)));
	}

	/** 23: with no follows, the list recommends users (grooms); a visit lists the visitor; no visitors shows the empty view. */
	@Test
	public void emptyFollowsRecommendAndVisitors() throws Exception {
		int star = otherUser("明星");
		int newcomer = otherUser("新人");
		Activity main = startLoggedIn(newUser("我"));
		UsersUi follows = users(main, 2, star);
		// Type 2 lists follows. With none, recommended users fill the list, so the empty view
		// stays hidden under the no-follows title.
		waitUntil(() -> items(list(follows)) > 0);
		assertEquals("TA还没有关注的人", text(follows, R.id.titleName));
		assertEquals(View.GONE, follows.findViewById(R.id.noFansView).getVisibility());

		// Opening the page records this user as a visitor of star.
		homePage(main, star);
		UsersUi visitors = users(main, 3, star);
		waitUntil(() -> items(list(visitors)) == 1);
		View me = row(visitors, 0);
		assertEquals("我", text(me, R.id.name));
		// Visitor rows show the visit time.
		assertEquals(View.VISIBLE, me.findViewById(R.id.time).getVisibility());

		UsersUi none = users(main, 3, newcomer);
		// Type 3 for a user nobody has visited leaves the list empty and shows noFansView.
		waitUntil(() -> none.findViewById(R.id.noFansView).getVisibility() == View.VISIBLE);
	}
}
