package com.elnera.alarm.util;

public interface BinaryEncoder extends Encoder {

	/**
	 * Encode the supplied binary array.
	 * 
	 * @param source
	 * @return the encoded array of bytes.
	 * @throws Exception
	 */
	byte[] encode(byte[] source) throws Exception;
}
