package com.elnera.alarm.model;

/**
 * Func: 爱心收益记录信息bean
 */
public class ScrIncomeLog {
	/**
	 * 收入和支出
	 */
	public String desc;
	/**
	 * 数额
	 */
	public int value;
	/**
	 * 1:收入  0:支出
	 */
	public  int type;
	/**
	 * 时间
	 */
	public String time;
}
