/*
 * Wraps a byte array as an Apache HttpClient request body through ByteArrayEntity.
 */
package com.elnera.alarm.model;

import org.apache.http.entity.ByteArrayEntity;

public class FileUploadEntity extends ByteArrayEntity {

    public FileUploadEntity(byte[] b) {
        super(b);
    }

}
