/*
 * Request codes: BASE_ID is 0 shifted left by 16, so 0, which makes RQF_PAY 1 and
 * RQF_INSTALL_CHECK 2.
 */
package com.elnera.alarm.alipay;

public final class AlixId {
    public static final int BASE_ID                  = 0 << 16;
    public static final int RQF_PAY                  = BASE_ID + 1;
    public static final int RQF_INSTALL_CHECK        = BASE_ID + 2;
}
