package com.elnera.alarm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elnera.alarm.AppTest;
import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.BuyGiftUi;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.activity.RequestCustomAlarmUi;
import com.elnera.alarm.ui.activity.UsersUi;
import com.elnera.standin.SocialPeek;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-23: a user's homepage, private photos, fans / follows / visitors. */
public class ProfileJobsTest extends AppTest {

	private static int myID() {
		return AlarmApplication.getInstance().getUser_2().getUserID();
	}

	private static int otherUser(String uname) {
		return store.addUser("o" + System.nanoTime() + "@test.example", "secret1", uname, 2);
	}

	private static HomePageUi homePage(Activity from, int userID) {
		Intent i = new Intent(from, HomePageUi.class);
		i.putExtra("userID", userID);
		final HomePageUi hp = start(i);
		waitUntil(() -> hp.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		return hp;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String nextStartedClass() {
		return nextStarted().getComponent().getClassName();
	}

	/** 21: another user's page shows the server's header and three tabs; follow, chat, gift, custom and counts lead on. */
	@Test
	public void homepageOfAnotherUser() throws Exception {
		int other = otherUser("小红");
		int fan = otherUser("粉丝一");
		SocialPeek.follow(fan, other);
		Activity main = startLoggedIn(newUser("我"));
		HomePageUi hp = homePage(main, other);

		assertEquals("小红", text(hp, R.id.name));
		assertEquals("粉丝 1", text(hp, R.id.fansCount));
		assertEquals(3, ((ViewPager) hp.findViewById(R.id.viewPager)).getAdapter().getCount());

		hp.findViewById(R.id.attention).performClick();
		waitUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SocialPeek.follows(myID(), other));

		hp.findViewById(R.id.messageTa).performClick();
		Intent chat = nextStarted();
		assertEquals(MessageUi.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, chat.getIntExtra("keyID", 0));
		hp.findViewById(R.id.giveGiftBtn).performClick();
		assertEquals(BuyGiftUi.class.getName(), nextStartedClass());
		hp.findViewById(R.id.requestCustom).performClick();
		assertEquals(RequestCustomAlarmUi.class.getName(), nextStartedClass());
		hp.findViewById(R.id.fansCount).performClick();
		Intent fans = nextStarted();
		assertEquals(UsersUi.class.getName(), fans.getComponent().getClassName());
		assertEquals(1, fans.getIntExtra("type", 0));
		assertEquals(other, fans.getIntExtra("userId", 0));
	}

	/** The own page: no chat with oneself; the avatar is changed through the camera, crop and storage. */
	@Test
	public void ownHomepage() throws Exception {
		Activity main = startLoggedIn(newUser("我"));
		main.findViewById(R.id.headLayout).performClick();
		HomePageUi hp = start(nextStarted());
		waitUntil(() -> hp.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, hp.findViewById(R.id.bottomButtonLayout).getVisibility());

		hp.findViewById(R.id.messageTa).performClick();
		assertEquals("不能给自己发消息", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		hp.findViewById(R.id.avatar).performClick();
		Photos.takeAndCrop(hp);
		waitUntil(() -> String.valueOf(AlarmApplication.getInstance().getUser_2().getImg()).endsWith(".jpg"));
		String img = AlarmApplication.getInstance().getUser_2().getImg();
		assertEquals(img, SocialPeek.img(myID()));
		assertTrue(SocialPeek.hasFile("/alarm/" + myID() + "/" + img));
	}
}
