/*
 * Plain holder for a gift record: ids, type, key, user, creation time, use status and recipient.
 */
package com.elnera.alarm.model;

public class UserGift {
    public long recordID;
    public int giftID;
    /**
     * 礼物类型
     */
    public int type;
    public String key;
    public BaseUserInfo user;
    public long createTime;
    /**
     * "0": 已使用, "1": 未使用
     */
    public int useStatus;
    public long toUserID;
}
