package com.zalmevel.purchase;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's purchase service (no registry serves it): every module is unpaid
 * unless a test's own call marks it purchased for a tenant.
 */
public class UnpaidModulePurchaseClient implements WeaverModulePurchaseClient {

    private final Set<String> purchased = ConcurrentHashMap.newKeySet();

    @Override
    public boolean isPurchase(String moduleFlag, String tenantId) {
        return purchased.contains(moduleFlag + "@" + tenantId);
    }

    /**
     * For tests only.
     */
    public void markPurchased(String moduleFlag, String tenantId) {
        purchased.add(moduleFlag + "@" + tenantId);
    }
}
