/*
 * Consumer-side Dubbo filter that opens two outbound Sentinel entries around each call: one on the
 * interface resource, then one on the method resource with the call's arguments as hot parameters.
 * It then invokes the next link. A failure is traced on both entries so exception-based degrade
 * rules count it, whether the result carries it or it is thrown. The entries are exited in the
 * finally block in reverse order. Resource names come from Sentinel's Dubbo adapter using the
 * consumer prefix from its global config.
 */
package com.zalmevel.dubbo.filter;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.ResourceTypeConstants;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.adapter.dubbo.DubboUtils;
import com.alibaba.csp.sentinel.adapter.dubbo.config.DubboAdapterGlobalConfig;

import lombok.SneakyThrows;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Consumer-side Sentinel guard, inside {@link WeaverDubboExceptionFilter}: a BlockException is
 * thrown, not answered, so the exception filter hands it to the degrade fallback.
 */
@Activate(group = "consumer", order = -2)
public class WeaverSentinelDubboConsumerFilter extends WeaverBaseSentinelDubboFilter {

    @Override
    String getMethodName(Invoker invoker, Invocation invocation, String prefix) {
        return DubboUtils.getMethodResourceName(invoker, invocation, prefix);
    }

    @Override
    String getInterfaceName(Invoker invoker, String prefix) {
        return DubboUtils.getInterfaceName(invoker, prefix);
    }

    @Override
    @SneakyThrows
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String prefix = DubboAdapterGlobalConfig.getDubboConsumerResNamePrefixKey();
        Entry interfaceEntry = null;
        Entry methodEntry = null;
        try {
            interfaceEntry = SphU.entry(getInterfaceName(invoker, prefix), ResourceTypeConstants.COMMON_RPC, EntryType.OUT);
            // The arguments go in here so parameter flow rules can match on them, and the same
            // array is handed back on exit so the parameter counts are released.
            methodEntry = SphU.entry(getMethodName(invoker, invocation, prefix), ResourceTypeConstants.COMMON_RPC,
                    EntryType.OUT, invocation.getArguments());
            Result result = invoker.invoke(invocation);
            // A provider failure can come back inside the Result instead of being thrown, so it
            // has to be traced here as well, or exception-count breakers would never see it.
            if (result.hasException()) {
                Tracer.traceEntry(result.getException(), interfaceEntry);
                Tracer.traceEntry(result.getException(), methodEntry);
            }
            return result;
        } catch (Throwable ex) {
            // Tracer leaves BlockException out, so only the call's own failures reach the breaker.
            Tracer.traceEntry(ex, interfaceEntry);
            Tracer.traceEntry(ex, methodEntry);
            // @SneakyThrows lets a checked Throwable pass through even though the signature only
            // declares RpcException.
            throw ex;
        } finally {
            // The method entry is exited before the interface entry because Sentinel requires
            // entries on a thread to be exited in the reverse order they were entered. A null
            // check skips an entry that was never opened because an earlier entry call threw.
            if (methodEntry != null) {
                methodEntry.exit(1, invocation.getArguments());
            }
            if (interfaceEntry != null) {
                interfaceEntry.exit();
            }
        }
    }
}
