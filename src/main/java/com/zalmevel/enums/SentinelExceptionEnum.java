package com.zalmevel.enums;

/**
 * 哨兵异常分类
 */
public enum SentinelExceptionEnum {

    /**
     * 全部
     */
    ALL,

    /**
     * 降级
     */
    DEGRADE,

    /**
     * 无provider
     */
    NO_PROVIDER,

    /**
     * 网络异常
     */
    NETWORK,

    /**
     * 无权限
     */
    NO_PURCHASE;


}
