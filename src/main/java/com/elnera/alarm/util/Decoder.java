package com.elnera.alarm.util;

public interface Decoder {

	/**
	 * Decode the supplied object.
	 * 
	 * @param source
	 * @return the decoded object.
	 * @throws Exception
	 */
	Object decode(Object source) throws Exception;
}
