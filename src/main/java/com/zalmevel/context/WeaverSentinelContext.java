/*
 * Holds per-thread Sentinel state, a downgrade switch that starts true and a tenant key, in a
 * Dubbo InternalThreadLocal that creates a fresh context on first access in each thread. The
 * static setters write to the current thread's context. removeJarContext discards that context, so
 * the next access starts again with the defaults.
 */
package com.zalmevel.context;

import org.apache.dubbo.common.threadlocal.InternalThreadLocal;

/**
 * sentinel jar包通用上下文 保存 jar包的使用状吧 tenantKey
 *
 *
 */
public class WeaverSentinelContext {

    private static final InternalThreadLocal<WeaverSentinelContext> SENTINEL_LOCAL = new InternalThreadLocal<WeaverSentinelContext>() {
        @Override
        protected WeaverSentinelContext initialValue() {
            return new WeaverSentinelContext();
        }
    };

    private boolean isDowngrade = true;

    private String tenantKey;

    public static WeaverSentinelContext getSentinelContext() {
        return SENTINEL_LOCAL.get();
    }

    public static void setDowngradeType(boolean type) {
        getSentinelContext().setDowngrade(type);
    }

    public static void removeJarContext() {
        SENTINEL_LOCAL.remove();
    }

    public boolean isDowngrade() {
        return isDowngrade;
    }

    public void setDowngrade(boolean downgrade) {
        isDowngrade = downgrade;
    }

    public static void setTenantKey(String tenantId) {
        getSentinelContext().setTenantId(tenantId);
    }

    public void setTenantId(String tenantId) {
        this.tenantKey = tenantId;
    }

    public String getTenantKey() {
        return this.tenantKey;
    }
}
