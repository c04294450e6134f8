/*
 * Boots the example application and checks the starter's wiring. It checks that the context holder
 * and the environment adapter bean are present, that @SentinelResource methods are guarded, and
 * that degrade rules written through Sentinel's writable data source land in the rule file and
 * load back. The await helper polls because the rpc reflection scan and the file-based rule reload
 * both finish asynchronously.
 */
package com.zalmevel;

import com.alibaba.csp.sentinel.init.InitExecutor;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.transport.util.WritableDataSourceRegistry;
import com.zalmevel.context.ReflectionsContext;
import com.zalmevel.example.ExampleApplication;
import com.zalmevel.example.GuardedGreeting;
import com.zalmevel.example.api.DemoService;
import com.zalmevel.utils.SentinelEnvAdapter;
import com.zalmevel.utils.SentinelEnvUntil;
import com.zalmevel.utils.SpringContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class WeaverSentinelAutoConfigurationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithTheSpringBootContext() throws InterruptedException {
        assertSame(context, SpringContextHolder.getApplicationContext());
        // The adapter is expected under its fully qualified class name, not under a default bean
        // name.
        assertTrue(context.containsBean(SentinelEnvAdapter.class.getName()));
        assertTrue(SentinelEnvUntil.isPurchase());
        // the rpcservice.<interface>.ref key that the build sets is scanned in the background
        await(() -> ReflectionsContext.getRpcReflections().containsKey(DemoService.class.getName()));
    }

    @Test
    void guardsSentinelResourceMethods() {
        // The body of greet never runs: the count-0 flow rule blocks it, and the block handler's
        // reply names the exception's simple class.
        assertEquals("block handler: world blocked by FlowException", context.getBean(GuardedGreeting.class).greet("world"));
    }

    @Test
    void keepsDegradeRulesInTheirFile() throws Exception {
        // Runs Sentinel's init functions so the rule data sources are registered before the
        // writable registry is read.
        InitExecutor.doInit();
        // Method resource names take the form interface:method(parameter types), as the consumer
        // filter builds them.
        String slow = DemoService.class.getName() + ":slow(java.lang.String)";
        assertTrue(DegradeRuleManager.hasConfig(slow));
        List<DegradeRule> original = DegradeRuleManager.getRules();
        // The original list is kept unchanged so it can be written back afterwards.
        List<DegradeRule> pushed = new ArrayList<>(original);
        // Exception-count grade with count 1 and a 1-second window; only its name matters to the
        // assertions.
        pushed.add(new DegradeRule("pushed").setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT).setCount(1).setTimeWindow(1));
        try {
            // Writing goes to the file, and the rule manager sees the new rule only once the file
            // source reloads, which is why the check below waits.
            WritableDataSourceRegistry.getDegradeDataSource().write(pushed);
            File file = new File(System.getProperty("rule.path"), "degrade-rule.json");
            assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("\"pushed\""));
            await(() -> DegradeRuleManager.hasConfig("pushed"));
        } finally {
            // The original rules are written back in finally so later tests sharing this JVM keep
            // the file's rules.
            WritableDataSourceRegistry.getDegradeDataSource().write(original);
            await(() -> !DegradeRuleManager.hasConfig("pushed"));
        }
        assertTrue(DegradeRuleManager.hasConfig(slow));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds in all. The last assert then reports a
        // condition that never became true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
