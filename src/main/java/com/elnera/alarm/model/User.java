/*
 * Full user profile built on the basic fields: experience and counts, registration and login
 * times, recent visitors, gift and account summaries, settings, and the raw JSON returned at
 * login. Most fields are private with plain getters and setters; experience, upExperience and
 * secretPhoto are public. The class is Serializable through BaseUserInfo, so serializing a User
 * fails with NotSerializableException if any non-null nested object (list element, gift, vip or
 * config) is not itself Serializable. The getters return the stored objects and lists, not copies.
 */
package com.elnera.alarm.model;

import java.util.List;

/**
 * 用户信息（登录用户及他人主页）
 */
public class User extends BaseUserInfo {
	/**
	 * A fixed UID means adding a field does not, by itself, make earlier serialized data
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** 经验值 */
	public int experience;
	/** 升级所需经验值 */
	public int upExperience;
	/** 私密照片 */
	public List<PrivateImgInfo> secretPhoto;
	/** 身高 */
	private int height;
	/** 生日 */
	private String birthday;
	/** 邮箱 */
	private String email;
	/** 密码 */
	private String pwd;
	/** 已验证的邮箱 */
	private String checkEmail;
	/** 用户类型 2:美女 */
	private int userType;
	/** 想去的地方 */
	private String toWhere;
	/** 家乡 */
	private String myHometown;
	/** 粉丝数 */
	private int fansCount;
	/** 关注数 */
	private int followCount;
	/** 最近访客 */
	private List<RelationShipUser> visitor;
	/** 发布的视频数 */
	private int videoCount;
	/** 购买的视频数 */
	private int paidVideoCount;
	/** 定制的视频数 */
	private int customVideoCount;
	/** 视频状态 */
	private int videoState;
	/** 注册时间 */
	private int regTime;
	/** 登录时间 */
	private int loginTime;
	/** 登出时间 */
	private long logoutTime;
	/** 连续登录天数（签到） */
	private int loginNum;
	/** 服务器当前时间 */
	private long timeNow;
	/** 关注状态 0:未关注 1:已关注 */
	private int concernState;
	/** 礼物统计（魅力值、消费） */
	private UserGiftInfo gift;
	/** 收到的礼物ID */
	private List<Integer> gifts;
	/** 账户（金币） */
	private UserVipInfo vip;
	/** 用户设置 */
	private UserConfig config;
	/** 登录时服务器返回的用户JSON */
	private String jsonStr;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getCheckEmail() {
		return checkEmail;
	}

	public void setCheckEmail(String checkEmail) {
		this.checkEmail = checkEmail;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getToWhere() {
		return toWhere;
	}

	public void setToWhere(String toWhere) {
		this.toWhere = toWhere;
	}

	public String getMyHometown() {
		return myHometown;
	}

	public void setMyHometown(String myHometown) {
		this.myHometown = myHometown;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	/**
	 * Returns the stored list, which may be null; changing it changes this user's visitors.
	 */
	public List<RelationShipUser> getVisitor() {
		return visitor;
	}

	public void setVisitor(List<RelationShipUser> visitor) {
		this.visitor = visitor;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getPaidVideoCount() {
		return paidVideoCount;
	}

	public void setPaidVideoCount(int paidVideoCount) {
		this.paidVideoCount = paidVideoCount;
	}

	public int getCustomVideoCount() {
		return customVideoCount;
	}

	public void setCustomVideoCount(int customVideoCount) {
		this.customVideoCount = customVideoCount;
	}

	public int getVideoState() {
		return videoState;
	}

	public void setVideoState(int videoState) {
		this.videoState = videoState;
	}

	/**
	 * regTime and loginTime are int, while logoutTime and timeNow are long, so code that maps
	 * these fields must keep each type.
	 */
	public int getRegTime() {
		return regTime;
	}

	public void setRegTime(int regTime) {
		this.regTime = regTime;
	}

	public int getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(int loginTime) {
		this.loginTime = loginTime;
	}

	public long getLogoutTime() {
		return logoutTime;
	}

	public void setLogoutTime(long logoutTime) {
		this.logoutTime = logoutTime;
	}

	public int getLoginNum() {
		return loginNum;
	}

	public void setLoginNum(int loginNum) {
		this.loginNum = loginNum;
	}

	public long getTimeNow() {
		return timeNow;
	}

	public void setTimeNow(long timeNow) {
		this.timeNow = timeNow;
	}

	public int getConcernState() {
		return concernState;
	}

	public void setConcernState(int concernState) {
		this.concernState = concernState;
	}

	public UserGiftInfo getGift() {
		return gift;
	}

	public void setGift(UserGiftInfo gift) {
		this.gift = gift;
	}

	/**
	 * Returns the stored list of received gift IDs, which may be null; it is not copied.
	 */
	public List<Integer> getGifts() {
		return gifts;
	}

	public void setGifts(List<Integer> gifts) {
		this.gifts = gifts;
	}

	/**
	 * The nested account object; Account extends the same UserVipInfo type.
	 */
	public UserVipInfo getVip() {
		return vip;
	}

	public void setVip(UserVipInfo vip) {
		this.vip = vip;
	}

	public UserConfig getConfig() {
		return config;
	}

	public void setConfig(UserConfig config) {
		this.config = config;
	}

	/**
	 * Raw user JSON kept beside the parsed fields; no setter updates it, so it can differ from the
	 * fields after edits.
	 */
	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}
}
