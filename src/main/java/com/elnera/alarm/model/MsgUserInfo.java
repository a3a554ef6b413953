/*
 * Holds one conversation entry's user, last message, time and unread count, and sorts entries
 * newest first.
 */
package com.elnera.alarm.model;

import java.util.Comparator;

public class MsgUserInfo implements Comparator<MsgUserInfo>{

	public BaseUserInfo user=null;
	public String lastMsgStr="";
	public long lastMsgTime;
	public int unReadMsgCount;
	public int keyID;
	public boolean userState;
	@Override
	public int compare(MsgUserInfo lhs, MsgUserInfo rhs) {
		if (lhs.lastMsgTime!=rhs.lastMsgTime) {
			return lhs.lastMsgTime>rhs.lastMsgTime?-1:1;
		}
		return 0;
	}
}
