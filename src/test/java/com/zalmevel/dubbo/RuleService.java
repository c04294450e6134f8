/*
 * Fixture interface with two local implementations that carry @WeaverSentinel and @AddSentinel at
 * class and method level, used to drive the purchase check and fallback lookup rules. invocation
 * builds an RpcInvocation whose target unique name is the service key for the given group with an
 * empty version. That key is what isSentinelService compares with each implementation's
 * @WeaverSentinel group and version, so the group argument picks the implementation.
 */
package com.zalmevel.dubbo;

import com.zalmevel.annotation.AddSentinel;
import com.zalmevel.annotation.WeaverSentinel;
import com.zalmevel.enums.SentinelExceptionEnum;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.rpc.RpcInvocation;

/**
 * A service whose local implementations carry each form of the annotations, for the rule tests.
 */
public interface RuleService {

    String classLevel();

    String methodLevel();

    String notChecked();

    String weaverFlag();

    String purchaseOnly();

    static RpcInvocation invocation(String method, String group) throws NoSuchMethodException {
        RpcInvocation invocation = new RpcInvocation(RuleService.class.getMethod(method), RuleService.class.getName(), "", new Object[0]);
        invocation.setTargetServiceUniqueName(BaseServiceMetadata.buildServiceKey(RuleService.class.getName(), group, ""));
        return invocation;
    }

    @WeaverSentinel(moduleFlag = "weaver-module")
    @AddSentinel(moduleFlag = "class-module")
    class Local implements RuleService {

        public String classLevel() {
            return "local classLevel";
        }

        /**
         * The method-level annotation takes precedence over the class one, because
         * getSentinelAnnotation checks the method first.
         */
        @AddSentinel(moduleFlag = "method-module")
        public String methodLevel() {
            return "local methodLevel";
        }

        /**
         * This method lists only NETWORK, so the purchase check is expected to skip it.
         */
        @AddSentinel(exception = SentinelExceptionEnum.NETWORK)
        public String notChecked() {
            return "local notChecked";
        }

        @AddSentinel
        public String weaverFlag() {
            return "local weaverFlag";
        }

        /**
         * Lists only NO_PURCHASE; the fallback test uses it to show a no-provider failure being
         * retried as no-purchase.
         */
        @AddSentinel(moduleFlag = "class-module", exception = SentinelExceptionEnum.NO_PURCHASE)
        public String purchaseOnly() {
            return "local purchaseOnly";
        }
    }

    /**
     * Another group's implementation, with no module flag anywhere.
     */
    @WeaverSentinel(group = "other")
    @AddSentinel
    class OtherGroup extends Local {
    }
}
