package com.elnera.alarm.util;

/**
 * Base64 编解码，由 commons-codec 完成（encodeBase64 / encodeBase64String / decodeBase64），
 * 按本包的 BinaryEncoder / BinaryDecoder 接口使用。
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 implements BinaryEncoder, BinaryDecoder {
}
