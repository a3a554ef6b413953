/*
 * Serializable holder for a posted item's description, image, time, key, display and content
 * types, review state, gift id, visibility and author.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class NewDynamicInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String desc;
    public String img;
    public long createTime;
    public String key;
    /**
     * 显示类型（1:条形 2:多图）
     */
    public int showType;
    /**
     * 动态类型（1：普通 2：礼物）
     */
    public int type;
    /**
     * 动态状态(0:待审核1:审核通过2:不通过)
     */
    public int state;
    /**
     * 礼物id
     */
    public int giftID;
    /**
     * 发表状态(0:公开  1:私密)
     */
    public int publishType;
    public BaseUserInfo user;
}
