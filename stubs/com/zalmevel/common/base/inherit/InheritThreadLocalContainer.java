package com.zalmevel.common.base.inherit;

/**
 * Stand-in for the platform's inheritable thread context (no registry serves it): holds the tenant
 * that child threads inherit.
 */
public class InheritThreadLocalContainer {

    private static final InheritableThreadLocal<String> TENANT = new InheritableThreadLocal<>();

    public static String get() {
        return TENANT.get();
    }

    public static void set(String tenantKey) {
        TENANT.set(tenantKey);
    }
}
