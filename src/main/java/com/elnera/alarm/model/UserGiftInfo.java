/*
 * Serializable holder for a gift count, glamour and consumed currency. giftNum is a public field,
 * while the other two go through accessors.
 */
package com.elnera.alarm.model;

import java.io.Serializable;

public class UserGiftInfo implements Serializable {

    private static final long serialVersionUID = 1L;
	public int giftNum;
    private int glamour;
    private int consumeCurrency;

    public int getGlamour() {
        return glamour;
    }

    public void setGlamour(int glamour) {
        this.glamour = glamour;
    }

    public int getConsumeCurrency() {
        return consumeCurrency;
    }

    public void setConsumeCurrency(int consumeCurrency) {
        this.consumeCurrency = consumeCurrency;
    }

    /**
     * Returns the constant 1 used as serialVersionUID.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
