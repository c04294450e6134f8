/*
 * Static view of the SentinelEnvAdapter last passed to the setter. The field is volatile, so an
 * adapter installed on one thread is seen by readers on others. Each getter reads one switch from
 * whichever adapter is held at call time, so every getter throws NullPointerException until the
 * setter has run.
 */
package com.zalmevel.utils;

/**
 * Static access to the switches of the {@link SentinelEnvAdapter} that the auto-configuration
 * installs on context refresh.
 */
public class SentinelEnvUntil {

    private static volatile SentinelEnvAdapter sentinelEnvAdapter;

    public static void setSentinelEnvAdapter(SentinelEnvAdapter adapter) {
        sentinelEnvAdapter = adapter;
    }

    public static boolean isPurchase() {
        return sentinelEnvAdapter.getPurchase();
    }

    public static boolean isDowngradeEnabled() {
        return sentinelEnvAdapter.getDowngradeEnabled();
    }

    public static boolean isDowngradeImpl() {
        return sentinelEnvAdapter.getDowngradeImpl();
    }

    public static boolean isConvertPurchase() {
        return sentinelEnvAdapter.getConvertPurchase();
    }

    public static boolean isConvertFallBack() {
        return sentinelEnvAdapter.getConvertFallBack();
    }
}
