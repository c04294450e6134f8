/*
 * Spring bean holding Sentinel switches read from configuration. @RefreshScope means a context
 * refresh rebuilds the bean, so getters then return the new values. Purchase check,
 * always-downgrade, module check and blow default to true; impl downgrade, purchase conversion and
 * fallback conversion default to false.
 */
package com.zalmevel.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * Sentinel属性存储统一管理
 */
@RefreshScope
@Component
public class SentinelEnvAdapter{

    /**
     * 属性分隔符
     */
    private static final String PROPERTY_NAME_SEPARATOR = ".";

    private static final String SENTINEL_DOWNGRADE_PREFIX = "weaver.sentinel.downgrade";

    /**
     * Resolves to weaver.sentinel.downgrade.always.enable.
     */
    private static final String SENTINEL_DOWNGRADE_ALWAYS = SENTINEL_DOWNGRADE_PREFIX + PROPERTY_NAME_SEPARATOR + "always.enable";

    private static final String SENTINEL_DOWNGRADE_ALONE = SENTINEL_DOWNGRADE_PREFIX + PROPERTY_NAME_SEPARATOR + "alone";

    private static final String SENTINEL_CHECK_PURCHASE = "weaver.sentinel.purchase.enable";

    private static final String SENTINEL_MODULES_CHECK = "sentinel.modules.check";

    private static final String SENTINEL_DOWNGRADE_IMPL_ENABLE = "weaver.sentinel.downgrade.impl.enable";

    /**
     * 拦截（降级）开关
     */
    private static final String SENTINEL_FILTER_BLOW_ENABLED = "weaver.framework.sentinel.blow.enabled";

    /**
     * 拦截直接转换为{@link com.zalmevel.exception.WeaverPurchaseException}
     */
    private static final String SENTINEL_CONVERT_PURCHASE = "weaver.framework.sentinel.convert.purchase.enabled";

    /**
     * 强制转换为fallback
     */
    private static final String SENTINEL_CONVERT_FALLBACK = "weaver.framework.sentinel.convert.fallback.enabled";

    /**
     * Expands to ${weaver.sentinel.purchase.enable:true}; the text after the colon is the value
     * used when the property is absent, so the field is set even without configuration.
     */
    @Value("${"+SENTINEL_CHECK_PURCHASE + ":true"+ "}")
    private Boolean isPurchase;

    @Value("${"+SENTINEL_DOWNGRADE_ALWAYS + ":true"+ "}")
    private Boolean isDowngradeEnabled;

    @Value("${"+SENTINEL_DOWNGRADE_IMPL_ENABLE + ":false"+ "}")
    private Boolean isDowngradeImpl;

    @Value("${"+SENTINEL_MODULES_CHECK + ":true"+ "}")
    private Boolean isEnabledModules;

    /**
     * Default true: interception stays on unless configured off.
     */
    @Value("${"+SENTINEL_FILTER_BLOW_ENABLED + ":true"+ "}")
    private Boolean blowEnabled;

    /**
     * Default false: both conversions must be switched on explicitly.
     */
    @Value("${"+SENTINEL_CONVERT_PURCHASE + ":false"+ "}")
    private Boolean convertPurchase;

    @Value("${"+SENTINEL_CONVERT_FALLBACK + ":false"+ "}")
    private Boolean convertFallBack;

    /**
     * Getter names drop the "is" prefix of the fields, and they return the boxed value as bound.
     */
    public Boolean getPurchase() {
        return isPurchase;
    }

    public Boolean getDowngradeEnabled() {
        return isDowngradeEnabled;
    }

    public Boolean getDowngradeImpl() {
        return isDowngradeImpl;
    }

    public Boolean getEnabledModules() {
        return isEnabledModules;
    }

    public Boolean getBlowEnabled() {
        return blowEnabled;
    }

    public Boolean getConvertPurchase() {
        return convertPurchase;
    }

    public Boolean getConvertFallBack() {
        return convertFallBack;
    }
}
