/*
 * Drives the module purchase check directly with RuleService invocations, and once through a real
 * call. Each refusal is a WeaverPurchaseException whose message names the module flag and tenant
 * the check used, and assertRefused matches those parts. Every tenant source is cleared after each
 * test so a key set here cannot reach the next test.
 */
package com.zalmevel.dubbo.check;

import com.zalmevel.common.base.inherit.InheritThreadLocalContainer;
import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.DubboAdapterConfig;
import com.zalmevel.dubbo.RuleService;
import com.zalmevel.example.DemoClients;
import com.zalmevel.example.ExampleApplication;
import com.zalmevel.example.api.DemoServiceFallback;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;
import com.zalmevel.purchase.UnpaidModulePurchaseClient;

import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class WeaverDefaultModulePurchaseTest {

    /**
     * The checker is fetched statically from DubboAdapterConfig rather than injected, so it is the
     * same instance the Dubbo filters use.
     */
    private final WeaverModulePurchase purchase = DubboAdapterConfig.getModuleConfig();

    @Autowired
    private DemoClients clients;

    @Autowired
    private UnpaidModulePurchaseClient purchaseClient;

    @AfterEach
    void clearTenants() {
        // Clears all four places the tenant is read from, matching the order the precedence test
        // walks through.
        TenantRpcContext.setTenantKey(null);
        WeaverSentinelContext.removeJarContext();
        RpcContext.getContext().removeAttachment("tenantKey");
        InheritThreadLocalContainer.set(null);
    }

    @Test
    void takesTheModuleFlagFromTheImplementationOfTheTargetGroup() throws Exception {
        WeaverSentinelContext.setTenantKey("tenant");
        // Only the group-"" implementation, Local, is consulted. Its method annotation wins for
        // methodLevel, the class annotation answers classLevel, and @WeaverSentinel supplies the
        // flag for weaverFlag.
        assertRefused("methodLevel", "moduleFlag=[method-module]");
        assertRefused("classLevel", "moduleFlag=[class-module]");
        assertRefused("weaverFlag", "moduleFlag=[weaver-module]");
        // neither this exception list nor the other group's implementation is checked
        assertDoesNotThrow(() -> purchase.checkPurchase(RuleService.invocation("notChecked", "")));
        // the other group's implementation has no module flag
        RpcInvocation otherGroup = RuleService.invocation("classLevel", "other");
        // Without any module flag the check fails with IllegalArgumentException rather than a
        // purchase refusal.
        assertThrows(IllegalArgumentException.class, () -> purchase.checkPurchase(otherGroup));
    }

    @Test
    void takesTheTenantFromTheFirstSourceThatHasOne() throws Exception {
        // Expected precedence: TenantRpcContext, then WeaverSentinelContext, then the tenantKey
        // attachment, then the inherited container. Removing each source in turn exposes the next
        // one.
        TenantRpcContext.setTenantKey("rpc");
        WeaverSentinelContext.setTenantKey("jar");
        RpcContext.getContext().setAttachment("tenantKey", "attachment");
        InheritThreadLocalContainer.set("inherited");
        assertRefused("methodLevel", "tenantKey=[rpc]");
        TenantRpcContext.setTenantKey(null);
        assertRefused("methodLevel", "tenantKey=[jar]");
        WeaverSentinelContext.removeJarContext();
        assertRefused("methodLevel", "tenantKey=[attachment]");
        RpcContext.getContext().removeAttachment("tenantKey");
        assertRefused("methodLevel", "tenantKey=[inherited]");
        InheritThreadLocalContainer.set(null);
        RpcInvocation invocation = RuleService.invocation("methodLevel", "");
        // With every source empty the check fails with IllegalArgumentException instead of
        // refusing.
        assertThrows(IllegalArgumentException.class, () -> purchase.checkPurchase(invocation));
    }

    @Test
    void letsAPurchasedModuleReachTheProvider() {
        // Recording the purchase for this tenant lets the check pass, so the answer comes from the
        // provider and not from DemoServiceFallback.
        purchaseClient.markPurchased(DemoServiceFallback.MODULE, "paying-tenant");
        WeaverSentinelContext.setTenantKey("paying-tenant");
        assertEquals("provider: module x", clients.getDirect().module("x"));
    }

    private void assertRefused(String method, String detail) throws Exception {
        RpcInvocation invocation = RuleService.invocation(method, "");
        // The message is also passed as the assertion message, so a mismatch shows what the check
        // actually reported.
        String message = assertThrows(WeaverPurchaseException.class, () -> purchase.checkPurchase(invocation)).getMessage();
        assertTrue(message.contains(detail), message);
    }
}
