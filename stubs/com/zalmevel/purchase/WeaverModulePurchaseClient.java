package com.zalmevel.purchase;

/**
 * Stand-in for the platform's purchase service client interface (no registry serves it).
 */
public interface WeaverModulePurchaseClient {

    boolean isPurchase(String moduleFlag, String tenantId);
}
