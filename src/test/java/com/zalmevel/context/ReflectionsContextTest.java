/*
 * Checks that the rpc reflection scan pulls the interface name out of every shape a
 * rpcservice.<...>.ref system property key can take: bare, with a group before a slash, with a
 * version after a slash, or both. createReflections is private, so it is reached through
 * ReflectionTestUtils. The properties are cleared in finally so they cannot leak into other tests,
 * while the scan result stays in the static map.
 */
package com.zalmevel.context;

import com.zalmevel.dubbo.check.WeaverModulePurchase;
import com.zalmevel.dubbo.fallback.WeaverDubboFallback;
import com.zalmevel.purchase.WeaverModulePurchaseClient;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.reflections.Reflections;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionsContextTest {

    @Test
    void scansTheInterfaceOfEachKeyForm() {
        List<String> keys = Arrays.asList(
                // "rpcservice." and ".ref" stand inside the name too
                "rpcservice." + Reflections.class.getName() + ".ref",
                "rpcservice.group/" + WeaverModulePurchase.class.getName() + ".ref",
                "rpcservice." + WeaverDubboFallback.class.getName() + "/1.0.0.ref",
                "rpcservice.group/" + WeaverModulePurchaseClient.class.getName() + "/1.0.0.ref");
        keys.forEach(key -> System.setProperty(key, ""));
        try {
            ReflectionTestUtils.invokeMethod(ReflectionsContext.getInstance(), "createReflections");
        } finally {
            keys.forEach(System::clearProperty);
        }
        // Each expected name is the interface with its group prefix and version suffix stripped.
        assertTrue(ReflectionsContext.getRpcReflections().keySet().containsAll(Arrays.asList(Reflections.class.getName(),
                WeaverModulePurchase.class.getName(), WeaverDubboFallback.class.getName(), WeaverModulePurchaseClient.class.getName())));
    }
}
