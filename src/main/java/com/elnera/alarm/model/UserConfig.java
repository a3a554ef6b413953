/*
 * Serializable holder for a single int flag named isChangePwd, read and written through a getter
 * and setter.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private int isChangePwd;

    public int getIsChangePwd() {
        return isChangePwd;
    }

    public void setIsChangePwd(int isChangePwd) {
        this.isChangePwd = isChangePwd;
    }
}
