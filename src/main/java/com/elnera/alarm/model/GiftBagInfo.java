/*
 * Plain holder for a gift's name, description and configuration id.
 */
package com.elnera.alarm.model;

public class GiftBagInfo {

    public String giftName;
    public String desc;
    public int giftCfgID;
}
