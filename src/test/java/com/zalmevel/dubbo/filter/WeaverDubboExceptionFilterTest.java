/*
 * Calls module over the direct reference while no purchase is recorded, so the check refuses and
 * the exception filter answers with DemoServiceFallback.module. It also expects the filter to
 * clear the tenant from WeaverSentinelContext afterwards. That is why the second call, now with no
 * tenant, fails with IllegalArgumentException.
 */
package com.zalmevel.dubbo.filter;

import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.example.DemoClients;
import com.zalmevel.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = ExampleApplication.class)
class WeaverDubboExceptionFilterTest {

    @Autowired
    private DemoClients clients;

    @Test
    void answersARefusedPurchaseLocallyAndClearsTheContext() {
        WeaverSentinelContext.setTenantKey(ExampleApplication.TENANT);
        assertEquals("fallback: module x", clients.getDirect().module("x"));
        // The tenant set before the call must be gone once it returns.
        assertNull(WeaverSentinelContext.getSentinelContext().getTenantKey());
        // with no tenant the check fails otherwise, and that is rethrown
        assertThrows(IllegalArgumentException.class, () -> clients.getDirect().module("x"));
    }
}
