/*
 * Holds one lazily created LoginConfigUtil returned by getInstance; the class declares nothing
 * else.
 */
package com.elnera.alarm.util;

import android.annotation.SuppressLint;

@SuppressLint("UseSparseArrays")
public class LoginConfigUtil {
	
	private static LoginConfigUtil configUtil;
	
	public static LoginConfigUtil getInstance()
	{
		if(configUtil == null)
		{
			configUtil = new LoginConfigUtil();
		}
		return configUtil;
	}
}
