/*
 * Exercises the consumer fallback through the example application's references. It covers timeouts
 * and the open breaker, blocks left to Sentinel, no-provider failures under the downgrade
 * switches, offline services turned into purchase failures, and no-provider failures retried as
 * no-purchase. switchTo changes a property and refreshes the refresh scope so SentinelEnvUntil
 * reads the new switch value. Every switch and rule is put back in finally because the Spring test
 * context, and Sentinel's static rules, are shared with other tests.
 */
package com.zalmevel.dubbo.fallback;

import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.ResourceTypeConstants;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.DubboAdapterConfig;
import com.zalmevel.dubbo.RuleService;
import com.zalmevel.example.DemoClients;
import com.zalmevel.example.ExampleApplication;
import com.zalmevel.example.api.DemoService;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.common.metadata.dubbo.MetadataDubboRpcRelationClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class WeaverDefaultDubboFallbackTest {

    @Autowired
    private DemoClients clients;

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void answersATimeoutThenTheOpenBreakerLocally() {
        String resource = DemoService.class.getName() + ":slow(java.lang.String)";
        // The reference's 500 ms timeout fires before the provider's 1.5 s sleep ends. slow lists
        // NETWORK, so the timeout is answered locally.
        assertEquals("fallback: slow x", clients.getDirect().slow("x"));
        // the breaker of degrade-rule.json opened on that failure
        assertThrows(DegradeException.class, () -> SphU.entry(resource, ResourceTypeConstants.COMMON_RPC, EntryType.OUT));
        // Now the open breaker blocks the call before it is sent; DEGRADE is listed too, so the
        // block is also answered locally.
        assertEquals("fallback: slow x", clients.getDirect().slow("x"));
    }

    @Test
    void leavesOtherBlocksToSentinelsConsumerFallback() {
        List<FlowRule> rules = FlowRuleManager.getRules();
        List<FlowRule> blocking = new ArrayList<>(rules);
        // A count of 0 blocks every hello call. hello has no @AddSentinel, so the block is
        // expected to surface with a BlockException somewhere in its cause chain.
        blocking.add(new FlowRule(DemoService.class.getName() + ":hello(java.lang.String)").setCount(0));
        FlowRuleManager.loadRules(blocking);
        try {
            assertTrue(BlockException.isBlockException(assertThrows(RuntimeException.class, () -> clients.getDirect().hello("x"))));
        } finally {
            // The previous flow rules are restored so later tests are not blocked.
            FlowRuleManager.loadRules(rules);
        }
    }

    @Test
    void answersNoProviderWhereListedAndSwitchedOn() {
        // The injvm reference finds no provider, and missing lists NO_PROVIDER, so the fallback
        // answers.
        assertEquals("fallback: missing x", clients.getInjvm().missing("x"));
        // hello has no @AddSentinel
        assertThrows(RpcException.class, () -> clients.getInjvm().hello("x"));
        // With the context's downgrade type off, the same no-provider failure is rethrown instead
        // of answered.
        WeaverSentinelContext.setDowngradeType(false);
        assertThrows(RpcException.class, () -> clients.getInjvm().missing("x"));
        // With the always-enable switch also off, the failure is still rethrown; the switch is
        // turned back on in finally.
        switchTo("weaver.sentinel.downgrade.always.enable", false);
        try {
            assertThrows(RpcException.class, () -> clients.getInjvm().missing("x"));
        } finally {
            switchTo("weaver.sentinel.downgrade.always.enable", true);
        }
    }

    @Test
    void turnsAnOfflineServiceIntoAPurchaseFailure() {
        // Marks DemoService, with no group or version, as offline in the relation client so the
        // conversion switch has something to act on.
        MetadataDubboRpcRelationClient.setOfflineService(DemoService.class.getName(), "", "", true);
        switchTo("weaver.framework.sentinel.convert.purchase.enabled", true);
        try {
            // missing lists NO_PROVIDER alone, so the purchase failure is the call's result
            assertThrows(WeaverPurchaseException.class, () -> clients.getInjvm().missing("x"));
        } finally {
            switchTo("weaver.framework.sentinel.convert.purchase.enabled", false);
            MetadataDubboRpcRelationClient.setOfflineService(DemoService.class.getName(), "", "", false);
        }
    }

    @Test
    void retriesNoProviderAsNoPurchase() throws Exception {
        // Registering Local as a bean lets the fallback's invoke find it through
        // SpringContextHolder.getBean.
        context.getBeanFactory().registerSingleton("ruleServiceLocal", new RuleService.Local());
        RpcInvocation invocation = RuleService.invocation("purchaseOnly", "");
        RpcException failure = new RpcException(RpcException.FORBIDDEN_EXCEPTION, "forbidden");
        WeaverDubboFallback fallback = DubboAdapterConfig.getConsumerFallback();
        // With conversion off, purchaseOnly lists only NO_PURCHASE, so the no-provider failure
        // itself is rethrown unchanged.
        assertSame(failure, assertThrows(RpcException.class, () -> fallback.rpcHandleFallback(invocation, failure)));
        switchTo("weaver.framework.sentinel.convert.fallback.enabled", true);
        try {
            // With conversion on, the same failure is retried as NO_PURCHASE and
            // Local.purchaseOnly answers.
            assertEquals("local purchaseOnly", fallback.rpcHandleFallback(invocation, failure).getValue());
        } finally {
            switchTo("weaver.framework.sentinel.convert.fallback.enabled", false);
        }
    }

    /**
     * Sets a switch of SentinelEnvAdapter and refreshes its scope, as a configuration change does.
     */
    private void switchTo(String property, boolean value) {
        // applyTo adds the property to the environment; refreshAll drops refresh-scoped beans so
        // the next read builds them with the new value.
        TestPropertyValues.of(property + "=" + value).applyTo(context);
        context.getBean(RefreshScope.class).refreshAll();
    }
}
