// Stand-in for the Alipay secure-pay client check (the Alipay client and its plugin are not to be
// had): reports the client as not installed unless a test's own call says otherwise.
package com.elnera.alarm.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	private static boolean installed = false;

	public MobileSecurePayHelper(Context context) {
	}

	/** For tests only: whether detectMobile_sp() finds the secure-pay client. */
	public static void setInstalledForTest(boolean isInstalled) {
		installed = isInstalled;
	}

	public boolean detectMobile_sp() {
		return installed;
	}
}
