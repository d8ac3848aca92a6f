package com.obnelio.speedy.wifi;

/**
 * 管理配置信息
 */
public class WifiConfig {
    /**
     * 创建AP中
     */
    public static final int AP_CREATING = 0;
    /**
     * 创建AP成功
     */
    public static final int AP_CREATE_SUCCESS = 1;
    /**
     * 创建AP失败
     */
    public static final int AP_CREATE_FAILED = 2;
}
