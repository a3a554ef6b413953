/*
 * Holds a record's image, video, text, counters, user and display flags, and passes it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor walk the same
 * fields in the same order, and CREATOR rebuilds instances through that constructor. Equality
 * depends on key alone. getHeight fills in a random display height the first time it finds none
 * and keeps it, so later calls agree.
 */
package com.elnera.alarm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LimitShowInfo implements Parcelable{

	private String img;
	private String content;
	private int reviveState;
	private int readTimes;
	private long readTime;
	private int state;
	private String key;
	private long createTime;
	private String url;
	private int praiseCount;
	private int replyCount;
	private int imgHeight;
	private String video;
	private User user;
	private int type; /* 2：视频 1：图片*/
	private int publishType;//发布类型：0星耀1校园2附近3热门
	private int isShare; //0:隐藏 1:显示
	/**
	 * Starts at 1 only for objects made with the no-arg constructor. The Parcel constructor
	 * overwrites it with whatever value was written.
	 */
	private int level = 1; //1:星耀  2:校园  3:附近  4:热门（0:普通录音  1:审核中   2:审核通过 3:审核    不通过）
	public String tagName;
	private int isPraise; // 是否点过赞（显示点赞或取消点赞）
	private int showType; /* 1: 动态列表（动态动态图片）  2: 动态列表（问答动态视频）*/
	private int concernState; /*0:未关注  1:已关注（null:非登录）*/
	public int collectState;  /*收藏状态*/
	public String tag; /* 视频标签*/
	public String activityUrl;/*活动url*/
	public int isActivity;/*是否跳转到活动页面 0:不是 1:是*/
	private int noRights; /*是否拥有视频观看权限 0：有 1：没有*/
	
	
	public int getIsPraise() {
		return isPraise;
	}

	public void setIsPraise(int isPraise) {
		this.isPraise = isPraise;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}


	public int getIsShare() {
        return isShare;
    }

    public void setIsShare(int isShare) {
        this.isShare = isShare;
    }

    public int getConcernState() {
		return concernState;
	}

	public void setConcernState(int concernState) {
		this.concernState = concernState;
	}

	public String getVideo() {
		return video;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


	public int getReviveState() {
		return reviveState;
	}

	public void setReviveState(int reviveState) {
		this.reviveState = reviveState;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public void setReadTimes(int readTimes) {
		this.readTimes = readTimes;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	

	public int getPublishType() {
		return publishType;
	}

	public void setPublishType(int publishType) {
		this.publishType = publishType;
	}



	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getNoRights() {
		return noRights;
	}

	public void setNoRights(int noRights) {
		this.noRights = noRights;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Unlike getImgHeight, this never returns 0. When imgHeight is 0 it stores a random value from
	 * 180 to 259 (180 + 80 * a number in [0,1), truncated); a random 0.5 gives 220. Because the
	 * value is stored, the same object keeps that height across calls, and writeToParcel passes it
	 * on. Setting imgHeight back to 0 makes the next call pick a new random value.
	 */
	public int getHeight() {
		if(imgHeight==0)
			imgHeight=(int) (180+80*Math.random());
		return imgHeight;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 26 values. The Parcel constructor must read them with the same types and in the same
	 * order, so a new field has to be added to both at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		   dest.writeString(img);
		    dest.writeString(content);
		    dest.writeInt(reviveState);
		    dest.writeInt(readTimes);
		    dest.writeLong(readTime);
		    dest.writeInt(state);
		    dest.writeString(key);
		    dest.writeLong(createTime);
		    dest.writeString(url);
		    dest.writeInt(praiseCount);
		    dest.writeInt(replyCount);
		    dest.writeInt(imgHeight);
		    dest.writeString(video);
		    // writeValue stores a type tag before the object so readValue can restore it. The user
		    // has to be of a kind Parcel.writeValue accepts, or writing fails.
		    dest.writeValue(user);
		    dest.writeInt(type);
		    dest.writeString(tagName);
		    dest.writeInt(publishType);
		    dest.writeInt(isShare);
		    dest.writeInt(level);
		    dest.writeInt(noRights);
		    dest.writeInt(isPraise);
		    dest.writeInt(collectState);
		    dest.writeString(tag);
		    dest.writeInt(concernState);
		    dest.writeString(activityUrl);
		    dest.writeInt(isActivity);
	}

	/**
	 * Two items are equal when their keys are equal, whatever their other fields hold. A list
	 * lookup by equals therefore finds an item with a matching key even if its counters differ.
	 */
	@Override
	public boolean equals(Object o) {
		if(this==o)
			return true;
		if(o instanceof LimitShowInfo){
			return key.equals(((LimitShowInfo) o).getKey());
		}
		return false;
	}
	
	public LimitShowInfo(){}	
	
	
	 
	  /**
	   * Used only through CREATOR. It rebuilds an item from a Parcel filled by writeToParcel.
	   */
	  public LimitShowInfo(Parcel source) {  
		   img = source.readString();  
		   content = source.readString(); 
		   reviveState = source.readInt();
		   readTimes = source.readInt(); 
		   readTime = source.readLong();
		   state = source.readInt(); 
		   key = source.readString();
		   createTime = source.readLong();
		   url = source.readString(); 
		   praiseCount = source.readInt(); 
		   replyCount = source.readInt(); 
		   imgHeight = source.readInt(); 
		   video = source.readString(); 
		   // The User class loader lets readValue find the class when it unmarshals the user
		   // written by writeValue. A null user comes back null.
		   user = (User) source.readValue(User.class.getClassLoader()); 
		   type =source.readInt();
		   tagName = source.readString();
		   publishType =source.readInt();
		   isShare = source.readInt();
		   level = source.readInt();
		   noRights = source.readInt();
		   isPraise = source.readInt();
		   collectState = source.readInt();
		   tag = source.readString();
		   concernState = source.readInt();
		   activityUrl = source.readString();
		   isActivity = source.readInt();
	  }  
		   
	/**
	 * Android looks up this static field to recreate instances from a Parcel. newArray builds
	 * typed arrays when a Parcel reads arrays of this type.
	 */
	public static final Parcelable.Creator<LimitShowInfo> CREATOR = new Creator<LimitShowInfo>() {  
		   public LimitShowInfo createFromParcel(Parcel source) {  
			    return new LimitShowInfo(source);  
		   }  
	  
		   public LimitShowInfo[] newArray(int size) {  
			    return new LimitShowInfo[size];  
		   }  
	 }; 
	
}
