/*
 * Extends VideoInfo with publish and expiry times, review state, a selection mark, an expiry flag,
 * income and length. Entries compare equal by key alone.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

/**
 * 个人中心视频管理信息bean
 */
public class MyVideoInfo extends VideoInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public long createTime;// 发布时间
	public long expiredTime;// 过期时间

	public int state;// 视频审核状态 0未审核1可用2禁播（后台操作）3禁止使用（失败次数过多）
	
	public int selected;// 是否选中标记（编辑模式下可删除）

	//是否过期 是或否
	public boolean isExpire;

	//当前收益
	public long currency;

	public int length;
	
	 public MyVideoInfo() {
	    	
	  }

	/**
	 * The currency argument goes only to the VideoInfo constructor, along with img, video, key,
	 * user and tagName. This class's own currency field is then set from incomeValue.
	 */
	public MyVideoInfo(String img, String video, String key, User user, long currency,
					   long createTime, long expiredTime, int state, int length, int selected, boolean isExpire, long incomeValue, String tagName) {
		super(img, video, key, user, currency, tagName);
    	
        this.createTime=createTime;
        this.expiredTime=expiredTime;
        this.state=state;
        this.length = length;
        this.selected=selected;
        this.isExpire = isExpire;
        this.currency = incomeValue;
	}
	/**
	 * Equal when the inherited key matches, regardless of the other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if(o==this){
			return true;
		}
		if(o instanceof MyVideoInfo){
			return ((MyVideoInfo) o).key.equals(key);
		}
		return false;
	}
	
}
