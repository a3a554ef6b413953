/*
 * Adds a time, fan and video counts, a follow state and gift info to BaseUserInfo.
 */
package com.elnera.alarm.model;

public class RelationShipUser extends BaseUserInfo {
	private static final long serialVersionUID = 1L;

	public long time;
	
	public int fansCount;
	
	public int videoCount;
	
	public int concernState;
	
	public UserGiftInfo gift;

}
