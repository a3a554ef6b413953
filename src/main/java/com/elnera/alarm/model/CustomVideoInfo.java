/*
 * Extends MyVideoInfo with the glamour, cost and record ID of a custom video.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class CustomVideoInfo extends MyVideoInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**贡献魅力值*/
	public int glamour;
	/**消耗币数*/
	public int consumeCurrency;
	/**记录id*/
	public int recordID;
	
	@Override
	public boolean equals(Object o) {
		if (o==this) {
			return true;
		}
		if (o instanceof CustomVideoInfo) {
			CustomVideoInfo video = (CustomVideoInfo)o;
			// Equality uses the key field from MyVideoInfo, not recordID; the argument's key must
			// be non-null.
			return video.key.equals(this.key);
		}
		return false;
	}
	
}
