/*
 * Declares a public class with no members beyond Java's implicit default constructor.
 */
package com.elnera.alarm.data;

public class ImageMappingTable {
}
