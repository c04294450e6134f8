/*
 * Static holder for the Dubbo adapter's consumer fallback and module purchase checker, both
 * initialised to the default implementations; the fields are volatile so reads from any thread see
 * the latest reference.
 */
package com.zalmevel.dubbo;

import com.zalmevel.dubbo.check.WeaverDefaultModulePurchase;
import com.zalmevel.dubbo.check.WeaverModulePurchase;
import com.zalmevel.dubbo.fallback.WeaverDefaultDubboFallback;
import com.zalmevel.dubbo.fallback.WeaverDubboFallback;

public final class DubboAdapterConfig {

    private static volatile WeaverDubboFallback consumerFallback = new WeaverDefaultDubboFallback();

    private static volatile WeaverModulePurchase moduleConfig = new WeaverDefaultModulePurchase();


    public static WeaverDubboFallback getConsumerFallback() {
        return consumerFallback;
    }

    public static WeaverModulePurchase getModuleConfig() {
        return moduleConfig;
    }


}
