package com.elnera.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.view.pulltorefresh.PullToRefreshListView;

import com.elnera.standin.ApiAs;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Small look-ups the job tests share: texts, list rows, fragments, the stand-in's users. */
final class JobHelp {

	private JobHelp() {
	}

	/** A user of the stand-in server that the test does not log in as; returns its id. */
	static int otherUser(String uname) {
		return AppTest.store.addUser("o" + System.nanoTime() + "@test.example", "secret1", uname, 2);
	}

	/** Gifts sent on the server by one user to another (spending the sender's coins). */
	static void spend(int from, int to, int... giftIDs) {
		for (int giftID : giftIDs) {
			ApiAs.call(from, "gift/giveGift", Arrays.asList("" + to, "" + giftID));
		}
	}

	static int myID() {
		return AlarmApplication.getInstance().getLoginUser().getUserID();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the latest dialog's message view (the app's MyDialog), or null. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView m = d == null ? null : (TextView) d.findViewById(R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** The list view inside a pull-to-refresh list, or the list itself. */
	static ListView list(View v) {
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The rows of a list's own adapter (without the headers and footers of the list). */
	static int rows(View v) {
		ListAdapter a = list(v).getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return a == null ? 0 : a.getCount();
	}

	/** A row of a list as its adapter draws it now. */
	static View row(View v, int row) {
		ListView lv = list(v);
		return lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
	}

	/** Taps a row of a list, as its item click listener sees it. */
	static void clickRow(View v, int row) {
		ListView lv = list(v);
		int position = row + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f) && f.getView() != null) {
				return c.cast(f);
			}
		}
		throw new AssertionError("no " + c.getSimpleName());
	}
}
