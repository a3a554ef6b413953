/*
 * Holds a city name with its latitude and longitude, all as strings.
 */
package com.elnera.alarm.model;

/**
 * 城市排序模型类
 *
 */
public class Citys {
	public String cityname;
	public String latitude;
	public String longitude;
}
