package com.elnera.alarm.util;

public interface BinaryDecoder extends Decoder {

	/**
	 * Decode the supplied binary array.
	 * 
	 * @param source
	 * @return the decoded array of bytes.
	 * @throws Exception
	 */
	byte[] decode(byte[] source) throws Exception;
}
