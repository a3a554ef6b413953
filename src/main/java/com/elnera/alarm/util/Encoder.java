package com.elnera.alarm.util;

public interface Encoder {

	/**
	 * Encode the supplied object.
	 * 
	 * @param source
	 * @return the encoded object.
	 * @throws Exception
	 */
	Object encode(Object source) throws Exception;
}
