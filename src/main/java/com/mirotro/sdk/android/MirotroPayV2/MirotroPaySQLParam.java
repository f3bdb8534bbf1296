/*
 * Holds one order row. The creation time is stored in whole seconds since the epoch and taken when
 * the object is built; setTime replaces it.
 */
package com.mirotro.sdk.android.MirotroPayV2;

/**
 * 功能描述: 本地订单表 order_list 的一行
 */
public class MirotroPaySQLParam {
    public int _id;
    public String mirotroProductId;
    public String ext;
    public String mirotroOrderId;
    /**
     * 创建时间（秒），创建时取当前时间
     */
    private long time = System.currentTimeMillis() / 1000;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
