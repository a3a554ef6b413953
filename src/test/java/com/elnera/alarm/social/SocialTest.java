package com.elnera.alarm.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.AppTest;
import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.HomePageUi;

/** What the profile and messaging tests share: users, the homepage, lists and started screens. */
abstract class SocialTest extends AppTest {

	static int myID() {
		return AlarmApplication.getInstance().getLoginUser().getUserID();
	}

	/** Another user of the stand-in server (password secret1); returns the user id. */
	static int otherUser(String uname) {
		return store.addUser("o" + System.nanoTime() + "@test.example", "secret1", uname, 2);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row of a list's position i, as the list would show it now. */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static void click(ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	/** The list's items, without its header and footer rows. */
	static int items(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The next screen the app starts, which must be of class c. */
	static Intent started(Class<? extends Activity> c) {
		Intent next = nextStarted();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return next;
	}

	/** A user's homepage, as an avatar opens it, once its content is shown. */
	static HomePageUi homePage(Activity from, int userID) {
		HomePageUi hp = start(new Intent(from, HomePageUi.class).putExtra("userID", userID));
		waitUntil(() -> hp.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		return hp;
	}
}
