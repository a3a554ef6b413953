package com.elnera.alarm.model;

/**
 * @Description: 附近页面查询/保存的免打扰设置信息的条件信息bean
 */
public class NearbyCondition {
	
	public String cityname;//城市名：战国

	public String provincename;//省名:秦帝国
	
	/**
	 * Coordinates are stored as strings, not parsed numbers.
	 */
	public String lon;//经度:
	
	public String lat;//维度:
	
	public int loginTime;//筛选时间
	
	public int provinceid;//省id
	/**
	 * 0:无约束 1:男，2:女
	 */
	public int sex;//性别选择：
	
}
