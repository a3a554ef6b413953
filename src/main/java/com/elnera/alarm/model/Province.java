/*
 * Plain holder that pairs a province id with its name.
 */
package com.elnera.alarm.model;

public class Province {
	public  int id;
	public   String  name;
	
}
