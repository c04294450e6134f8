/*
 * Bean whose greet method is a Sentinel resource under a flow rule of count 0, so every call is
 * blocked and answered by blocked instead of the body. loadRules replaces all flow rules loaded
 * before it, so this runs once at bean initialisation.
 */
package com.zalmevel.example;

import com.alibaba.csp.sentinel.annotation.SentinelResource;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;
import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * A bean method guarded by @SentinelResource, with a flow rule that blocks every call.
 */
@Component
public class GuardedGreeting {

    public static final String RESOURCE = "example.greeting";

    @PostConstruct
    public void blockAll() {
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule(RESOURCE).setCount(0)));
    }

    @SentinelResource(value = RESOURCE, blockHandler = "blocked")
    public String greet(String name) {
        return "greeting " + name;
    }

    /**
     * Sentinel's block handler must be public, take the resource method's parameters plus a
     * trailing BlockException, and return the same type.
     */
    public String blocked(String name, BlockException ex) {
        return "block handler: " + name + " blocked by " + ex.getClass().getSimpleName();
    }
}
